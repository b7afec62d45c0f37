/*
 * Holds one captured reading: a barcode, EPC, TID and user field, a type and serial, an optional
 * photo string and GPS value, and a checked flag used for list selection. The constructor sets
 * only the id and time, so every string field stays null until its setter runs.
 */
package com.raltaro.dorado;

import java.io.Serializable;

public class DataRecord implements Serializable{
	/**
	 * A fixed serialVersionUID keeps serialized records readable across builds as long as the
	 * fields stay compatible.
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
	public DataRecord(int _id,long recordtime) {
		time = recordtime;
		record_id = _id;
	}
	
	public void setReserved(String _reserved){
		reseveredData = _reserved;
	}
	public String getReserved(){
		return reseveredData;
	}
	public void setUSER(String _user){
		user = _user;
	}
	
	public void setBarcode(String _barcode){
		barcode = _barcode;
	}
	
	public void setEPC(String _epc){
		epc = _epc;
	}
	
	public void setTID(String _tid)
	{
		tid = _tid;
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
	
	public void setType(String _type)
	{
		type = _type;
	}
	
	public String getType(){
		return type;
	}
	
	public void setCheck(boolean _checked){
		isChecked = _checked;
	}
	
	public boolean isChecked(){
		return isChecked;
	}
	
	/**
	 * Only null counts as no photo, so an empty string still counts as a photo; passing null to
	 * setPhoto clears it.
	 */
	public boolean hasPhoto(){
		return photo!=null;
	}
	
	public void setPhoto(String _photo){
		photo = _photo;
	}
	
	public String getPhoto(){
		return photo;
	}
	
	/**
	 * The same rule as hasPhoto: any non-null GPS counts, and setGPS(null) clears it.
	 */
	public boolean hasGPS(){
		return gps!=null;
	}
	
	public void setGPS(GPS _gps){
		gps = _gps;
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
