/*
 * Connects to a "host:port" TCP server on its own thread and passes every text line it receives to
 * Main.instance.readRecord through Main.instance.handler. While connected, a second thread writes
 * a zero byte each second; if that write fails, it clears Main.instance.isConnected, closes the
 * socket and posts a "Disconnected" toast. The read loop ends on end of stream or any error, then
 * closes the input streams and clears the flag. The constructor only parses the address; connect()
 * starts run(), and disconnect() must be called after the socket exists.
 */
package com.raltaro.dorado;

import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Communicator extends Thread{
	Socket socket;

	int port;
	String host;
	InputStream is = null;
	OutputStream os = null;
	InputStreamReader ir = null;
	OutputStreamWriter osw = null;
	BufferedReader reader = null;

	public Communicator(String server) throws Exception{
		this.host = server.split(":")[0];
		this.port = Integer.parseInt(server.split(":")[1]);
	}

	public void connect() throws Exception {
			start();
	}

	@Override
	public void run() {
		try {
			System.err.println("connecting to "+host+":"+port);
			InetSocketAddress sockaddr = new InetSocketAddress(host,port);
			socket = new Socket();
			socket.connect(sockaddr);
			is = socket.getInputStream();
			os = socket.getOutputStream();
			ir = new InputStreamReader(is);
			osw = new OutputStreamWriter(os);
			reader = new BufferedReader(ir);

			Main.instance.isConnected = true;
			// Closing the socket here also makes the blocked readLine below throw, so a failed
			// heartbeat ends the read loop too.
			final Thread heartbeat = new Thread(){
				@Override
				public void run(){
					try{
						while(true){
							os.write(0);
							os.flush();
							sleep(1000);
						}

					}catch(Exception e){
						Main.instance.isConnected = false;
						if(socket!=null){
							try {
								socket.close();
								socket = null;
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						interrupt();
						e.printStackTrace();
	    				Main.instance.handler.post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(Main.instance,"Disconnected", Toast.LENGTH_SHORT).show();
							}
	    				});

					}
				}
			};
			heartbeat.start();

			// Each line is final and copied into its own Runnable, so the handler's thread gets
			// the text even after the loop has read more lines.
			while(true){
				final String data = reader.readLine();
				if(data!=null){
					Main.instance.handler.post(new Runnable(){
						@Override
						public void run(){
							Main.instance.readRecord(data);
						}
					});
				}
				// End of stream: the reader closed the connection, so the cleanup below runs.
				else throw new IOException("Connection closed by the reader");
			}
		} catch (Exception e) {
			try {
				is.close();
				is = null;
				ir.close();
				ir = null;
				reader.close();
				reader = null;
				Main.instance.isConnected = false;
			} catch (Exception e1) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closing the socket makes the blocked read in run() throw, which runs its cleanup.
	 */
	public void disconnect() throws IOException{
		Main.instance.isConnected = false;
		socket.close();
		socket = null;
		interrupt();
	}
}
