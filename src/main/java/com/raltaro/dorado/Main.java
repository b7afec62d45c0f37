/*
 * Runs the main screen of a tag-reading app: records parsed from comma-separated reader lines sit
 * in a list adapter, newest first, and can be edited, deleted, e-mailed or uploaded. A background
 * thread posts a status check every four seconds, and that check also keeps the options menu in
 * step with the connection and selection state. Records and the Setting object are written to
 * internal storage in onPause and read back in onResume, so any edit followed by save() and load()
 * redraws the list from what was stored. Export gathers the checked records into one XML string
 * plus their photo paths, which the FTP or SFTP helpers zip and send.
 */
package com.raltaro.dorado;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class Main extends Activity implements GoogleMap.OnMyLocationChangeListener {

	/**
	 * Set in onCreate and used as the Context for toasts posted from worker threads and for the
	 * map's location provider.
	 */
	public static Main instance;
	Communicator comm;

	TextView status;
	ListView recordList;

	AlertDialog ad;

	/**
	 * Built when the activity object is created on the main thread, so work posted through it runs
	 * on the UI thread.
	 */
	Handler handler = new Handler();
	
	/**
	 * Status poller started in onCreate and interrupted in onDestroy.
	 */
	Thread running;
	
	public GoogleMap map;
	
	ArrayList<DataRecord> dataRecordList = new ArrayList<DataRecord>();
	/**
	 * The adapter owns what the list shows; save, load, export and the menu all read through it
	 * rather than through the list directly.
	 */
	DataRecordAdapter adapter = new DataRecordAdapter(this, dataRecordList);
	
	Setting setting = new Setting();
	ArrayList<String> listItems = new ArrayList<String>();

	boolean isConnected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Main.instance = this;
		
		System.err.println("Created a new instance");

		setContentView(R.layout.activity_main);
		
		status = findViewById(R.id.status);
		recordList = findViewById(R.id.recordlist);	
		
		if(recordList.getAdapter()==null)
		{
			recordList.setAdapter(adapter);
		}
		
		// GoogleMap.getMap can return null while the map is not ready; in that case the map setup
		// is skipped and no location updates reach onMyLocationChange.
		if(map == null)
		{
			map = ((MapFragment)getFragmentManager().findFragmentById(R.id.map_layout)).getMap();
			
			if(map != null)
			{
				map.getUiSettings().setMyLocationButtonEnabled(true);
				map.setMyLocationEnabled(true);
				map.setTrafficEnabled(true);
				map.setIndoorEnabled(true);
				// Locations come from CurrentLocationProvider, and this activity receives each
				// change so that loc holds the latest fix for the GPS button.
				map.setLocationSource(new CurrentLocationProvider(instance));
				map.setOnMyLocationChangeListener(instance);
			}
		}

		// Periodically refreshes the connection status on the UI thread
		running = new Thread() {
			@Override
			public void run() {
				while (true) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							checkConnection();
						}
					});

					try {
						// An interrupt from onDestroy during this sleep throws, and the return
						// ends the loop. An interrupt that arrives between sleeps leaves the flag
						// set, so the next sleep throws at once.
						sleep(4000);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
			}
		};

		running.start();

	}

	/**
	 * Runs on the UI thread every four seconds and only reads isConnected; it never opens or
	 * checks a socket.
	 */
	public void checkConnection() {
			if (isConnected) {
				setStatus(this.getResources().getString(R.string.connected));				
			} else {
				setStatus(this.getResources().getString(R.string.disconnected));				
			}
	}
	
	public void setStatus(String s)
	{
		String f = getResources().getString(R.string.status_string) + s;
		// When the text already matches, the menu is rebuilt instead. Because of this, the poll
		// refreshes connect/disconnect and the selection-dependent items roughly every four
		// seconds.
		if(!status.getText().toString().equals(f))
		{
			status.setText(getResources().getString(R.string.status_string)+s);
		}
		else
		{
			this.invalidateOptionsMenu();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves before disconnecting so records survive even if the disconnect fails.
		this.save();
		
		if(isConnected) disconnect(); // Disconnect if it was connected.
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(running.isAlive()) running.interrupt(); // Stop running thread
	}

	public void save()
	{
		try {
			// Only the record count goes into shared preferences; each record is a separate object
			// file named by its index. For example, three records give size 3 and files record_0
			// to record_2. Files left from a longer list stay on disk but are not read, because
			// load stops at size.
			SharedPreferences pref = this.getSharedPreferences("DATA_RECORD_SIZE", MODE_PRIVATE);
			pref.edit().putInt("size", adapter.getCount()).commit();
			
			for(int i=0;i<adapter.getCount();i++)
			{
				InternalStorage.writeObject(this, "record_"+i, adapter.getItem(i));				
			}
			
			// An IOException on any record skips the rest of the loop and the setting write.
			InternalStorage.writeObject(this, "setting", setting);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Reloads on every resume, so the adapter is rebuilt from storage after returning from the
		// camera or gallery, as well as at start.
		this.load();
	}
	
	public void load()
	{
		try {
			SharedPreferences pref = this.getSharedPreferences("DATA_RECORD_SIZE", MODE_PRIVATE);
			int size = pref.getInt("size", 0);
			
			// Clears the adapter first so repeated loads do not duplicate records. If a read fails
			// partway, the records read so far stay and setting keeps its previous object.
			adapter.removeAllRecord();
			for(int i=0;i<size;i++)
			{
				adapter.addDataRecord((DataRecord)InternalStorage.readObject(this, "record_"+i));
			}
			System.err.println(adapter.getCount());
			
			setting = (Setting)InternalStorage.readObject(this, "setting");
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Rebuilt from scratch each time, so removed items reappear whenever the state that hid
		// them changes.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		if(isConnected)
		{
			menu.removeItem(R.id.action_connect);
		}
		else
		{
			menu.removeItem(R.id.action_disconnect);
		}
		
		// Delete, e-mail and upload act only on checked records, so they are hidden while nothing
		// is selected.
		if(adapter.getAllSelectedId().size()==0)
		{
			menu.removeItem(R.id.action_delete_selected_items);
			menu.removeItem(R.id.action_email_selected_items);
			menu.removeItem(R.id.action_upload);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId())
		{
		case R.id.action_selectall:
			adapter.selectAll();
			this.invalidateOptionsMenu();
			break;
			
		case R.id.action_connect:			
			connect();
			break;
			
		case R.id.action_disconnect:
			disconnect();
			break;
			
		case R.id.action_delete_selected_items:
			final AlertDialog confirmDialog = new AlertDialog.Builder(this).create();
			confirmDialog.setCancelable(false);
			confirmDialog.setTitle(this.getResources().getString(R.string.action_delete_selected_items));
			confirmDialog.setMessage(this.getResources().getString(R.string.sure));
			confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Matches each selected id against the records and also requires the record to
					// be checked before removing it.
					for(int id: adapter.getAllSelectedId())
					{
						for(int i=0;i<adapter.getCount();i++)
						{
							DataRecord record = adapter.getItem(i);
							if(record.getId()==id && record.isChecked())
							{
								adapter.removeDataRecord(i);
							}
						}
					}
					adapter.notifyDataSetChanged();
					
				}
			});
			confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
			confirmDialog.show();
			break;
			
		case R.id.action_email_selected_items:
			// Zipping and reading files happen off the UI thread, so each toast is posted through
			// handler.
			new Thread()
			{
				@Override
				public void run()
				{

					
					try
					{
						handler.post(new Runnable(){
							@Override
							public void run()
							{
								Toast.makeText(instance, getResources().getString(R.string.ftp_started), Toast.LENGTH_LONG).show();
							}
						});
						
						Object[] output = getXMLOutput();
						
						@SuppressWarnings("unchecked")
						Vector<String> files = (Vector<String>)output[1];
						String XMLOutput = (String)output[0];
						
		
						// The empty connection fields are not used here: this FTP object only
						// builds the zip that is then attached to the mail.
						FTP ftp = new FTP(instance, "", "", "", "");
						ftp.zipFiles(files, XMLOutput);					
						
						
						File zipFile = ftp.getZipFile();
						if(zipFile.exists())
						{
							System.err.println("File Exists - "+zipFile.getAbsolutePath());
						}
						else
						{
							System.err.println("File not found.");
						}
					
		
						// The message/rfc822 type narrows the chooser to mail apps; the zip goes
						// in as a file URI stream.
						Intent i = new Intent(Intent.ACTION_SEND);
						
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_EMAIL  , new String[]{""});
						i.putExtra(Intent.EXTRA_SUBJECT, "");
						i.putExtra(Intent.EXTRA_TEXT   , "");
						i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipFile));
						
						try {
						    startActivity(Intent.createChooser(i, "Send mail..."));
						} catch (ActivityNotFoundException ex) {
						    Toast.makeText(Main.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
						}	
					}
					catch(Exception e)
					{
						e.printStackTrace();
						handler.post(new Runnable(){
							@Override
							public void run()
							{
								Toast.makeText(instance, e.toString(), Toast.LENGTH_LONG).show();
							}
						});
					}				

				}
			}.start();
			break;
			
		case R.id.action_upload:
			// The upload builds the same XML and zip as the e-mail path, then sends it over FTP or
			// SFTP depending on the flag set by the radio buttons.
			new Thread()
			{
				@Override
				public void run()
				{
					
					try
					{
						handler.post(new Runnable(){
							@Override
							public void run()
							{
								Toast.makeText(instance, getResources().getString(R.string.ftp_started), Toast.LENGTH_LONG).show();
							}
						});
	
						Object[] output = getXMLOutput();
						
						@SuppressWarnings("unchecked")
						Vector<String> files = (Vector<String>)output[1];
						String XMLOutput = (String)output[0];
						
						if(setting.isUsingFTP())
						{
							FTP ftp = new FTP(instance, setting.getFTPIP(), setting.getFTPUser(), setting.getFTPPass(), setting.getFTPPath());
							ftp.zipFiles(files, XMLOutput);					
							ftp.upload();
						}
						else
						{
							SFTP sftp = new SFTP(instance, setting.getFTPIP(), setting.getFTPUser(), setting.getFTPPass(), setting.getFTPPath());
							sftp.zipFiles(files, XMLOutput);
							sftp.upload();
						}
					
					}
					catch(Exception e)
					{
						e.printStackTrace();
						handler.post(new Runnable(){
							@Override
							public void run()
							{
								Toast.makeText(instance, e.toString(), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}.start();
			break;

			
		case R.id.action_settings:			
			// Falls back to a fixed default device address when none is stored, so the dialog
			// never shows an empty field.
			if(setting.getDeviceIP().isEmpty()) setting.setDeviceIP("10.10.100.254:8899");
			
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.layout_setting, null);
			
			RadioButton ftp = view.findViewById(R.id.ftp_option);
			ftp.setChecked(setting.isUsingFTP());
			
			RadioButton sftp = view.findViewById(R.id.sftp_option);
			sftp.setChecked(!setting.isUsingFTP());
			
			final EditText device_ip	= view.findViewById(R.id.device_ip);	 device_ip.setText(setting.getDeviceIP());
			final EditText ftp_server	= view.findViewById(R.id.ftp_server);	 ftp_server.setText(setting.getFTPIP());

			final EditText ftp_user		= view.findViewById(R.id.ftp_user);	 ftp_user.setText(setting.getFTPUser());
			
			final EditText ftp_pass		= view.findViewById(R.id.ftp_pass);	 ftp_pass.setText(setting.getFTPPass());
			
			final EditText ftp_path		= view.findViewById(R.id.ftp_path);	 ftp_path.setText(setting.getFTPPath());
			
			
			
			
			alertDialog.setView(view);
			
			// Save copies every field into setting and persists it at once; Cancel leaves setting
			// as it was, except for the protocol flag that the radio buttons set immediately.
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getResources().getString(R.string.save), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					setting.setDeviceIP(device_ip.getText().toString());
					setting.setFTPIP(ftp_server.getText().toString());
					setting.setFTPUser(ftp_user.getText().toString());
					setting.setFTPPass(ftp_pass.getText().toString());
					setting.setFTPPath(ftp_path.getText().toString());
					
					save();
				}					
			});
			
			
			
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}					
			});
			
			alertDialog.show();			

			break;
			
			
		case R.id.action_about:		
			
			AlertDialog aboutDialog = new AlertDialog.Builder(this).create();
			
			aboutDialog.setCancelable(false);
			
			aboutDialog.setTitle(this.getResources().getString(R.string.action_about));
			
			// Shown only if the package manager lookup fails.
			String version = "1.0";
			try
			{
				PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				version = pInfo.versionName;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			aboutDialog.setMessage(getResources().getString(R.string.about_version)+version+"\n\n"+getResources().getString(R.string.about_message));
			
			aboutDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.back), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}					
			});
			
			aboutDialog.show();			
			
			break;
			
		case R.id.action_exit:
			this.finish();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns a two-element array: index 0 is the XML String and index 1 is a Vector of full photo
	 * paths. Both export paths cast them in that order.
	 */
	public Object[] getXMLOutput()
	{
		Vector<String> files = new Vector<String>();

		String XMLOutput =  "<?xml version=\"1.0\" encoding=\"utf-8\"?><DORADO>";
		


		for(DataRecord record : adapter.getAllData())
		{
			// Only checked records are exported, so with nothing checked the result is just the
			// root element and an empty file list.
			if(!record.isChecked()) continue;
			Date date = new Date(record.getRecordTime());

			XMLOutput += "<RECORD>";
			// DATETIME uses the default locale format for display, while DATETIME_RAW keeps the
			// epoch milliseconds for exact parsing.
			XMLOutput += "<DATETIME>" + DateFormat.getInstance().format(date) + "</DATETIME>";
			XMLOutput += "<DATETIME_RAW>" + record.getRecordTime() + "</DATETIME_RAW>";
			// Text fields pass through htmlEncode so characters such as ampersands and angle
			// brackets cannot break the XML; GPS numbers are written as they are.
			XMLOutput += "<SERIAL>" + TextUtils.htmlEncode(record.getSerial()) + "</SERIAL>";
			XMLOutput += "<TYPE>" + TextUtils.htmlEncode(record.getType()) + "</TYPE>";
			XMLOutput += "<BARCODE>" + TextUtils.htmlEncode(record.getBarcode()) + "</BARCODE>";
			XMLOutput += "<EPC>" + TextUtils.htmlEncode(record.getEPC()) + "</EPC>";
			XMLOutput += "<TID>" + TextUtils.htmlEncode(record.getTID()) + "</TID>";
			XMLOutput += "<USER>" + TextUtils.htmlEncode(record.getUSER()) + "</USER>";

			if(record.hasGPS())
			{
				XMLOutput += "<GPS>";
				XMLOutput +=	"<LATITUDE>" + record.getGPS().lat + "</LATITUDE>";
				XMLOutput +=	"<LONGITUDE>" + record.getGPS().lon + "</LONGITUDE>";
				XMLOutput += "</GPS>";				
			}

			if(record.hasPhoto())
			{
				// Writes only the name after the last slash, for example p.jpg for /a/b/p.jpg,
				// which matches the entry placed in the zip from the full path added to files.
				XMLOutput += "<IMAGE_NAME>"+TextUtils.htmlEncode(record.getPhoto().substring(record.getPhoto().lastIndexOf("/")+1))+"</IMAGE_NAME>";
				files.add(record.getPhoto());
			}

			XMLOutput += "</RECORD>";

		}


		XMLOutput += "</DORADO>";
		System.err.println(XMLOutput);

		return new Object[] { XMLOutput, files };
	}
	
	/**
	 * Request code for both camera and gallery results; onActivityResult does not compare it.
	 */
	private int SELECT_PICTURE = 99;
	/**
	 * Held in a field because the dialog buttons and onActivityResult act on the record after this
	 * method has returned.
	 */
	private int currentPosition = 0;
	/**
	 * Latest fix from onMyLocationChange; null until the map reports a first location.
	 */
	Location loc;
	/**
	 * Path the camera was told to write to. onActivityResult falls back to it when the result
	 * intent carries no URI.
	 */
	String cameraPhoto;
	
	public void showEditingDialog(int position)
	{
		currentPosition = position;
		final DataRecord record = adapter.getItem(position);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.layout_editing, null);
		
		TextView recorddetail = view.findViewById(R.id.recorddetail);
		recorddetail.setGravity(Gravity.CENTER);
		recorddetail.setText(
				"Record time: "+DateFormat.getInstance().format(record.getRecordTime())+"\n"+
				"EPC: "+record.getEPC()+"\n"+
				"TID: "+record.getTID()+"\n"+
				"USER: "+record.getUSER()+"\n"+
				"BARCODE: "+record.getBarcode());
		
		final Button photoBtn = view.findViewById(R.id.photobtn);
		final Button chooseBtn = view.findViewById(R.id.choosebtn);
		
		final ImageView photo = view.findViewById(R.id.photo);
		
		// A record with a photo gets a remove button and a preview. Without one it gets camera and
		// gallery buttons instead.
		if(adapter.getItem(position).hasPhoto())
		{
			photoBtn.setText(this.getResources().getString(R.string.remove_photo_string));
			photoBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {			
					adapter.getItem(currentPosition).setPhoto(null);
					// save() then load() rewrites storage and rebuilds the adapter, so the list
					// reflects the change before the dialog closes.
					save();
					load();
					
					alertDialog.dismiss();
				}
			});
			
			String imagepath = adapter.getItem(position).getPhoto();
	
			try {
				// Catching Error as well as IOException leaves the preview empty instead of
				// closing the activity when the image cannot be loaded.
				BitmapScaler scaler = new BitmapScaler(new File(imagepath), 320);
				photo.setImageBitmap(scaler.getScaled());
			} catch (Error e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			chooseBtn.setVisibility(View.GONE);
			
		}
		else
		{
			photoBtn.setText(this.getResources().getString(R.string.add_camera_photo_string));
			photoBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent pickIntent = new Intent();
					pickIntent.setType("image/*");
					pickIntent.setAction(Intent.ACTION_GET_CONTENT);
					
					Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera returns no image URI, so it is told where to write the photo.
					File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
					pictures.mkdirs();
					// The millisecond timestamp gives each capture a new file name, so earlier
					// photos are not overwritten.
					cameraPhoto = new File(pictures, "Dorado_"+System.currentTimeMillis()+".jpg").getPath();
					takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPhoto)));
					
					String pickTitle = "Select or take a new Picture";
					Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });							
					
					startActivityForResult(takePhotoIntent, SELECT_PICTURE);
					alertDialog.dismiss();
				}
			});
			
			chooseBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
					
					alertDialog.dismiss();
				}
			});
			
		}
		
		Button gpsBtn = view.findViewById(R.id.gpsbtn);
		if(adapter.getItem(position).hasGPS())
		{
			gpsBtn.setText(this.getResources().getString(R.string.remove_gps_string));
			gpsBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {														
					adapter.getItem(currentPosition).setGPS(null);
					save();
					load();
					
					alertDialog.dismiss();
				}
			});
		}
		else
		{
			gpsBtn.setText(this.getResources().getString(R.string.add_gps_string));
			gpsBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {														
					// Without a fix yet, the dialog stays open and only a toast is shown.
					if(loc!=null)
					{
						adapter.getItem(currentPosition).setGPS(new GPS(loc.getLatitude(), loc.getLongitude()));
						save();
						load();
						
						alertDialog.dismiss();						
					}
					else
					{
						Toast.makeText(instance, "GPS is not available yet", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		
		alertDialog.setCancelable(false);

		alertDialog.setView(view);
		
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getResources().getString(R.string.remove_record_string), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Removes by the stored position, that is, the record this dialog was opened for.
				adapter.removeDataRecord(currentPosition);
				dialog.dismiss();
			}					
		});
		
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getResources().getString(R.string.back), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Clears the preview so the scaled bitmap is not kept by the image view after the
				// dialog closes.
				photo.setImageBitmap(null);				
				dialog.dismiss();
			}					
		});
		
		
		alertDialog.show();

	}
	
	/**
	 * Maps a content URI to a file path through the first row of the MediaStore DATA column. An
	 * empty result makes getString throw, and onActivityResult catches that.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		  Cursor cursor = null;
		  try { 
		    String[] proj = { MediaStore.Images.Media.DATA };
		    cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    return cursor.getString(column_index);
		  } finally {
		    if (cursor != null) {
		      cursor.close();
		    }
		  }
		}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// Cancelled picks do nothing, so the record keeps its previous photo state.
		if(resultCode == RESULT_OK){
	        try {
	        	// The gallery returns the image's URI; the camera returns none and wrote cameraPhoto.
	        	Uri selectedImage = imageReturnedIntent == null ? null : imageReturnedIntent.getData();

	            // Writes straight into the list that backs the adapter at the position stored when
	            // the dialog opened.
	            dataRecordList.get(currentPosition).setPhoto(selectedImage == null ? cameraPhoto : getRealPathFromURI(this, selectedImage));
				
	            save();
				load();
				
				// Reopens the editor on the same record so the new photo appears in its preview.
				showEditingDialog(currentPosition);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
}
	
	public void connect() {
		try {
			if(setting.getDeviceIP().isEmpty()) setting.setDeviceIP("10.10.100.254:8899");

			// A new Communicator is created for each connect, built from the stored device
			// address; any failure shows a network error toast instead of propagating.
			comm = new Communicator(setting.getDeviceIP());
			comm.connect();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, this.getResources().getString(R.string.network_error), Toast.LENGTH_LONG).show();
		}
	}	

	/**
	 * One above the newest record's id, which heads the list, so ids start at 0 and no two records
	 * share one.
	 */
	private int nextRecordId() {
		return adapter.getCount()==0 ? 0 : adapter.getItem(0).getId()+1;
	}

	/**
	 * Handles one reader line: it trims, splits on commas and picks the layout by field count.
	 * Field 0 is never read, and the last field is always the serial. Because String.split drops
	 * trailing empty strings, a line ending in a comma yields fewer parts and falls into a shorter
	 * layout.
	 */
	public void readRecord(String data) {
		try {
			data = data.trim();
			String[] parts = data.split(",");
			
			// All = EPC + User + TID
			if(parts.length==5)
			{
				// Five parts carry EPC, TID and USER in fields 1 to 3.
				String serial = parts[parts.length-1];
				
				long time = System.currentTimeMillis();
	    		
				// Each record gets the next id and is inserted at index 0, which keeps the newest
				// record at the head as nextRecordId expects.
				DataRecord record = new DataRecord(nextRecordId(), time);
				
	    		record.setSerial(serial);
	    		
	    		// EPC
	    		record.setEPC(parts[1].trim());
	    		// TID
				record.setTID(parts[2].trim());
				// USER
				record.setUSER(parts[3].trim());

				// BARCODE
				record.setBarcode("");

	    		// RECORD TYPE
	    		if(parts[1].trim().length()>0 && parts[2].trim().length()>0 && parts[3].trim().length()>0)
	    		{
	    			// All = EPC + User + TID
	    			record.setType("All");
	    		}
	    		else if(parts[1].trim().length()>0 && parts[2].trim().length()>0)
	    		{
		    		// EPC + TID
		    		record.setType("EPC+TID");
	    		}
	    		else if(parts[1].trim().length()>0 && parts[3].trim().length()>0)
	    		{
		    		// EPC + USER
		    		record.setType("EPC+USER");
	    		}
	    		else if(parts[1].trim().length()>0)
	    		{
		    		// EPC
		    		record.setType("EPC");
	    		}
	    		else if(parts[2].trim().length()>0)
	    		{
		    		// TID
		    		record.setType("TID");
	    		}
	    		else if(parts[3].trim().length()>0)
	    		{
		    		// USER
		    		record.setType("USER");
		    	}
	    		else
	    		{
		    		// UNKNOWN
		    		record.setType("UNKNOWN");
	    		}

	    		adapter.addDataRecordAtIndex(record, 0);
	    		
			}
			// EPC only
			else if(parts.length==4)
			{
				String serial = parts[parts.length-1];
				
				long time = System.currentTimeMillis();
	    		
				DataRecord record = new DataRecord(nextRecordId(), time);
				
	    		record.setSerial(serial);

	    		// EPC
	    		record.setEPC(parts[1].trim());

	    		// TID
				record.setTID("");
		
				// USER
				record.setUSER("");

				// BARCODE
				record.setBarcode("");

	    		// RECORD TYPE
	    		record.setType("EPC");

	    		adapter.addDataRecordAtIndex(record, 0);
	    		
			}
			else if(parts.length==3)
			{
				String serial = parts[parts.length-1];
				
				long time = System.currentTimeMillis();
	    		
				DataRecord record = new DataRecord(nextRecordId(), time);
				
	    		record.setSerial(serial);

	    		// EPC
	    		record.setEPC("");

	    		// TID
				record.setTID("");
		
				// USER
				record.setUSER("");

				// BARCODE
	    		record.setBarcode(parts[1].trim());

	    		// RECORD TYPE
	    		// BARCODE
	    		record.setType("BARCODE");	    		

	    		adapter.addDataRecordAtIndex(record, 0);
			}
			else
			{
				// Any other field count, including a blank line, adds nothing.
				Toast.makeText(this, "Unknown data format", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing before the first connect, when comm is still null.
	 */
	public void disconnect() {
		if (comm != null) {
			try {
				comm.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	public void onMyLocationChange(Location location) {
		this.loc = location;
	}
	
	/**
	 * These take a View so they can serve as click handlers; each changes the protocol flag at
	 * once.
	 */
	public void selectedFTP(View view)
	{
		setting.setUsingFTP(true);
	}
	
	public void selectedSFTP(View view)
	{
		setting.setUsingFTP(false);
	}
}
