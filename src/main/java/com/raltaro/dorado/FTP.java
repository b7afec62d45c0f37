/*
 * Packs the given files plus an XML string into a zip in app-private storage, copies it to the
 * external cache, and uploads the private copy to an FTP server on this object's own thread.
 * zipFiles must finish before upload, because run() reads the private "ZIPFILE" written there.
 * getZipFile returns null until zipFiles has reached its copy step. Results are shown as toasts
 * posted through Main.instance.handler. Because upload calls Thread.start, each instance can
 * upload only once.
 */
package com.raltaro.dorado;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTPClient;

public class FTP extends Thread{
	private String user, password, server,path;
	Context context;
	long zipfilesize;
	File extfile;
    /**
     * This one buffer size is used for zipping reads and for copy.
     */
    int BUFFER_SIZE = 1024;
	FTPClient ftpClient;
	
	public FTP(Context _context , String _ip, String _user, String _password, String _path){
		context = _context;
		server = _ip;
		user=_user;
		password=_password;
		path = _path;
		ftpClient = new FTPClient();
		// FTPClient.DEFAULT_PORT is the standard FTP control port, so the server string gives only
		// the host.
		ftpClient.setDefaultPort(FTPClient.DEFAULT_PORT);
	}
	
	/**
	 * Each call overwrites the private "ZIPFILE" and the external copy, then records the zip's
	 * size.
	 */
	public void zipFiles(Vector<String> filelist,String XMLData) throws IOException{
		 BufferedInputStream origin = null;
		 ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				 context.openFileOutput("ZIPFILE", Context.MODE_PRIVATE)));
	      try {
	        byte data[] = new byte[BUFFER_SIZE];
	        if(filelist!=null)
	          for (int i = 0; i < filelist.size(); i++) {
	        	// Null paths are skipped, and a null list adds only the XML entry.
	        	if(filelist.elementAt(i) == null)continue;
	        	// The entry name is the part after the last "/", so "/sdcard/pics/a.jpg" becomes
	        	// "a.jpg"; a path with no slash is used whole.
	        	final String filename = filelist.elementAt(i).substring(filelist.elementAt(i).lastIndexOf("/")+1);
	        	System.err.println("adding "+filename);
	          	try{
	          		FileInputStream fi = new FileInputStream(filelist.elementAt(i));
	          		origin = new BufferedInputStream(fi, BUFFER_SIZE);
	          		ZipEntry entry = new ZipEntry(filename);
	          		out.putNextEntry(entry);
	          		int count;
	          		while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) 
	          			out.write(data, 0, count);
	          	}catch(Exception e){
					e.printStackTrace();
      			Main.instance.handler.post(new Runnable(){
      				@Override
      				public void run() {
      					Toast.makeText(Main.instance, Main.instance.getResources().getString(R.string.file_not_found) + filename, Toast.LENGTH_LONG).show();
      				}
      			});
	          	} finally{
	          		if (origin != null)
	          			origin.close();
	          	}
	          }
	        // The XML goes in last under a fixed name. A failure here, or a null XMLData, fails
	        // the whole zip.
	        ZipEntry entry = new ZipEntry("Handheld_Data.xml");
	        out.putNextEntry(entry);
	        // getBytes uses the platform default charset to encode the XML.
	        out.write(XMLData.getBytes(),0,XMLData.getBytes().length);
	      }catch(Exception e){
	          e.printStackTrace();
	          // The exception is rethrown after the finally block closes the stream, so the caller
	          // sees the failure and the copy step is skipped.
	          throw e;
	      }finally {
	        out.close();
	      }
	        
      // The size is read after close(), so it includes the zip's central directory.
      zipfilesize = context.getFileStreamPath("ZIPFILE").length();

      extfile = new File(context.getExternalCacheDir(), "Handheld_Data.zip");
      copy(context.getFileStreamPath("ZIPFILE"), extfile);
	}
	
	public File getZipFile(){
		return extfile;
	}
	
	public void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);
	    try {
	        // Transfer bytes from in to out
	        byte[] buf = new byte[BUFFER_SIZE];
	        int len;
	        // read returns -1 at end of file and at least one byte otherwise, so this loop copies
	        // the whole file.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    } finally {
	        in.close();
	        out.close();
	    }
	}
	
	public void upload(){
		start();
	}
	
	@Override
	public void run(){
		try{
            System.err.println("Connecting to "+server);
            ftpClient.connect(InetAddress.getByName(server));
            if(ftpClient.login(user, password)){			//FTP server accepts username/password
                ftpClient.changeWorkingDirectory(path);
                // Binary mode sends the zip bytes unchanged; ASCII mode could rewrite line endings
                // and corrupt the archive.
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                BufferedInputStream buffIn = new BufferedInputStream(context.openFileInput("ZIPFILE"));
                // In passive mode the client opens the data connection to the server.
                ftpClient.enterLocalPassiveMode();
                if(ftpClient.storeFile("Handheld_Data_"+System.currentTimeMillis()+".zip", buffIn)){
	                buffIn.close();
	                ftpClient.logout();
	      			Main.instance.handler.post(new Runnable(){
	      				@Override
	      				public void run() {
	      					Toast.makeText(Main.instance, Main.instance.getResources().getString(R.string.ftp_completed), Toast.LENGTH_LONG).show();
	      				}
	      			});
                }else{
	                buffIn.close();
	      			Main.instance.handler.post(new Runnable(){
	      				@Override
	      				public void run() {
	      					Toast.makeText(Main.instance, Main.instance.getResources().getString(R.string.ftp_cannot_upload), Toast.LENGTH_LONG).show();
	      				}
	      			});
                }
            }
            else{
      			Main.instance.handler.post(new Runnable(){
      				@Override
      				public void run() {
      					Toast.makeText(Main.instance, Main.instance.getResources().getString(R.string.ftp_error), Toast.LENGTH_LONG).show();
      				}
      			});
            }
		}catch(Exception e){
  			Main.instance.handler.post(new Runnable(){
  				@Override
  				public void run() {
  					Toast.makeText(Main.instance, Main.instance.getResources().getString(R.string.ftp_error), Toast.LENGTH_LONG).show();
  				}
  			});
			e.printStackTrace();
		}finally{
			try{
				ftpClient.disconnect();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
}
