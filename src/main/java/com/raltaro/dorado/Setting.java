/*
 * Holds the device IP and SFTP connection settings as one Serializable object, with FTP enabled
 * and the remote path "/" by default.
 */
package com.raltaro.dorado;

import java.io.Serializable;

public class Setting implements Serializable{

	/**
	 * A fixed serialVersionUID keeps earlier serialized Setting objects readable as long as this
	 * value stays the same.
	 */
	private static final long serialVersionUID = 5187685154884348223L;
	
	/**
	 * Empty strings rather than null, so getters return a usable value before any setter runs.
	 */
	String device_ip = "";
	String ftp_ip = "";
	String ftp_user = "";
	String ftp_pass = "";
	String ftp_path = "/";
	
	boolean isUsingFTP = true;
	
	public Setting() {
		
	}
	
	public boolean isUsingFTP() {
		return isUsingFTP;
	}
	
	public void setUsingFTP(boolean using) {
		isUsingFTP = using;
	}
	
	public String getDeviceIP() {
		return device_ip;
	}
	
	public void setDeviceIP(String ip) {
		
		device_ip = ip;
		
		
	}
	
	public String getFTPIP() {
		return ftp_ip;
	}
	
	public void setFTPIP(String ip) {
		
		ftp_ip = ip;
		
		
	}
	
	public String getFTPUser() {
		return ftp_user;
	}
	
	public void setFTPUser(String user) {
		
		ftp_user = user;
		
		
	}
	
	public String getFTPPass() {
		return ftp_pass;
	}
	
	public void setFTPPass(String pass) {
		
		ftp_pass = pass;
		
		
	}
	
	public String getFTPPath() {
		return ftp_path;
	}
	
	public void setFTPPath(String path) {
		
		ftp_path = path;
		
		
	}
	
	
	
}
