/*
 * Feeds a list view from an ArrayList of DataRecord that it holds by reference, so the caller's
 * list and this adapter see the same changes. Each method that changes the list calls
 * notifyDataSetChanged, so the view redraws. getView reuses or inflates a row and fills in its
 * text and icons. It also links the edit button to Main.instance.showEditingDialog and the
 * checkbox to the record's checked flag. The selection helpers read and set those flags, and
 * selectAll redraws the list afterwards.
 */
package com.raltaro.dorado;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DataRecordAdapter extends BaseAdapter {
	/**
	 * These view fields are overwritten on every getView call, so they only ever point at the last
	 * row bound.
	 */
	private TextView tv,stv;
	private CheckBox checkbox;
	private ImageView photo, gps;
	private Button editBtn;
	private Context context;
	private ArrayList<DataRecord> data;
		
	public DataRecordAdapter(Context _context,ArrayList<DataRecord> _data){
		context = _context;
		data = _data;
		this.notifyDataSetChanged();
	}
	
	public ArrayList<DataRecord> getAllData(){
		return data;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public DataRecord getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a record's id shifts after an insert or removal above it.
		return position;
	}
	
	public void setDataRecord(ArrayList<DataRecord> _data){
		data = _data;
		this.notifyDataSetChanged();
	}
	
	/**
	 * The index must be from 0 to size(); anything else throws IndexOutOfBoundsException before
	 * notify runs, and on success the result is always true.
	 */
	public boolean addDataRecordAtIndex(DataRecord _outData , int _index){
		data.add(_index,_outData);
		this.notifyDataSetChanged();
		return true;
	}
	
	public boolean addDataRecord(DataRecord _outData){
		data.add(_outData);
		this.notifyDataSetChanged();
		return true;
	}
	
	public void removeDataRecord(int _index){
		data.remove(_index);
		this.notifyDataSetChanged();
	}
	
	public void removeAllRecord(){
		data.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
	
		if(row == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.datarecordlistitem, parent, false);
		}
			
		System.err.println("Refresh List");
		final DataRecord obj = getItem(position);
		editBtn = row.findViewById(R.id.edit);
		checkbox = row.findViewById(R.id.checkbox);
		photo = row.findViewById(R.id.photo);
		gps = row.findViewById(R.id.gps);
		tv = row.findViewById(R.id.record);
		stv = row.findViewById(R.id.subrecord);
		Date recordtime = new Date(obj.getRecordTime());
		// The title is the first non-empty value among barcode, EPC, TID and USER. All four must
		// be non-null here, because length() is called on each one that is reached.
		if(obj.getBarcode().length()>0)
			tv.setText(obj.getBarcode());
		else if(obj.getEPC().length()>0)
			tv.setText(obj.getEPC());
		else if(obj.getTID().length()>0)
			tv.setText(obj.getTID());
		else if(obj.getUSER().length()>0)
			tv.setText(obj.getUSER());
		else
			tv.setText("No data");
		// With type "RFID" and serial "A1", this shows the formatted time, then "  <RFID>", a
		// newline and "A1"; a null type or serial prints as "null".
		stv.setText(DateFormat.getInstance().format(recordtime)+"  <"+obj.getType()+">\n"+obj.getSerial());
		if(obj.hasGPS()){
			gps.setImageDrawable(context.getResources().getDrawable(R.drawable.gps));
		}else{
			gps.setImageDrawable(null);
		}
		if(obj.hasPhoto()){
			photo.setImageDrawable(context.getResources().getDrawable(R.drawable.photo));
		}else{
			photo.setImageDrawable(null);
		}
		// Listeners are replaced on every bind, before the box is set, so a recycled row acts on the
		// record it now shows.
		editBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The position is captured when the row is bound, so the dialog opens on whatever
				// record is at that index when the button is clicked.
				Main.instance.showEditingDialog(position);
			}
		});
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				obj.setCheck(isChecked);
			}
		});
		checkbox.setChecked(obj.isChecked);
		return row;
	}
	
    /**
     * Returns the records' own ids, not their list positions, in list order; an empty list or no
     * checks gives an empty list.
     */
    public ArrayList<Integer> getAllSelectedId(){
        ArrayList<Integer> Ids = new ArrayList<Integer>();
        for (int i=0 ; i<data.size() ; i++)
        	if(data.get(i).isChecked)
        		Ids.add(data.get(i).getId());
        return Ids;
    }
    
	/**
	 * With an empty list the loop never runs, so the result is true.
	 */
	public boolean isAllSelected() {
		boolean isAllSelected = true;
		for(DataRecord obj : data){
			if(!obj.isChecked)
				isAllSelected = false;
		}
		return isAllSelected;
	}
	
	/**
	 * This toggles: if every record is checked, all are unchecked, otherwise all are checked. An
	 * empty list counts as all selected, so nothing changes.
	 */
	public void selectAll(){
		if (isAllSelected()){
			for(DataRecord obj : data){
				obj.setCheck(false);
			}
		}
		else{
			for(DataRecord obj : data){
				obj.setCheck(true);
			}
		}
		notifyDataSetChanged();
	}
}
