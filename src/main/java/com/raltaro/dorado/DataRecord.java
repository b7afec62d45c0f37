package com.raltaro.dorado;

import java.io.Serializable;

/**
 * One scanned record. Barcode, EPC, TID and USER start null, but DataRecordAdapter calls length()
 * on them. Set them, at least to empty strings, before the record is displayed.
 */
public class DataRecord implements Serializable{
	/**
	 * Fixed so that serialized records stay readable after the class changes.
	 */
	private static final long serialVersionUID = -7525163287203242694L;
	int record_id = 0;
	boolean isChecked = false;
	String photo = null;
	GPS gps = null;
	String type = null;
	String serial = null;
	String user = null;
	String tid = null;
	String epc = null;
	String barcode = null;
	String reseveredData = null;
	long time = 0;
	/**
	 * recordtime is epoch milliseconds, and the adapter formats it with new Date.
	 */
	public DataRecord(int _id,long recordtime) {
		time = recordtime;
		record_id = _id;
	}
	
	public void setReserved(String arg){
		reseveredData = arg;
	}
	public String getReserved(){
		return reseveredData;
	}
	public void setUSER(String arg){
		user = arg;
	}
	
	public void setBarcode(String arg){
		barcode = arg;
	}
	
	public void setEPC(String arg){
		epc = arg;
	}
	
	public void setTID(String arg)
	{
		tid = arg;
	}
	
	public void setId(int _id){
		record_id = _id;
	}
	public int getId(){
		return record_id;
	}
	
	public void setSerial(String serialno)
	{
		serial = serialno;
	}
	
	public String getSerial(){
		return serial;
	}
	
	public void setType(String arg0)
	{
		type = arg0;
	}
	
	public String getType(){
		return type;
	}
	
	public void setCheck(boolean arg0){
		isChecked = arg0;
	}
	
	public boolean isChecked(){
		return isChecked;
	}
	
	public boolean hasPhoto(){
		return photo!=null;
	}
	
	public void setPhoto(String arg0){
		photo = arg0;
	}
	
	public String getPhoto(){
		return photo;
	}
	
	public boolean hasGPS(){
		return gps!=null;
	}
	
	public void setGPS(GPS arg0){
		gps = arg0;
	}
	
	public GPS getGPS(){
		return gps;
	}
	
	public String getBarcode(){
		return barcode;
	}
	
	public String getEPC() {
		return epc;
	}
	
	public String getTID(){
		return tid;
	}
	
	public String getUSER(){
		return user;
	}
	
	public long getRecordTime(){
		return time;
	}
}
