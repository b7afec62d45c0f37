/*
 * Packs a list of local files plus an XML string into one private app file named ZIPFILE, then
 * uploads that file to an SFTP server on a worker thread. zipFiles must finish before upload,
 * because run reads ZIPFILE back by the same name. The connection settings come in through the
 * constructor and are read only by run. Results and failures reach the user as toasts posted
 * through Main.instance.handler rather than shown from this thread.
 */
package com.raltaro.dorado;

import android.content.Context;
import android.widget.Toast;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SFTP extends Thread {

    /**
     * Size of both the copy buffer and the BufferedInputStream buffer, so each read moves at most
     * 1024 bytes into the zip.
     */
    int BUFFER_SIZE = 1024;
    /**
     * Byte length of ZIPFILE, set only after a zipFiles call has closed the stream.
     */
    long zipfilesize;
    Context context;

    private String server;
    private String user;
    private String password;

    private String path;


    public SFTP(Context context, String server, String user, String password, String path) {
        this.context = context;
        this.server = server;
        this.user = user;
        this.password = password;
        this.path = path;
    }

    public void zipFiles(Vector<String> fileList, String xmlData) throws IOException {
        BufferedInputStream origin = null;

        // MODE_PRIVATE replaces any earlier ZIPFILE, so each call starts a fresh archive.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(context.openFileOutput("ZIPFILE",Context.MODE_PRIVATE)));

        try {

            byte data[] = new byte[BUFFER_SIZE];

            if(fileList != null) {
                for (int i = 0; i < fileList.size(); i++) {

                    if(fileList.elementAt(i) == null) {
                        continue;
                    }

                    // Keeps only the part after the last slash as the entry name, so
                    // "/sdcard/pics/a.jpg" becomes "a.jpg"; with no slash, lastIndexOf gives -1
                    // and the whole string is kept.
                    final String fn = fileList.elementAt(i).substring(fileList.elementAt(i).lastIndexOf("/") + 1);
                    System.err.println("adding " + fn);
                    FileInputStream fi = null;

                    try {

                        fi = new FileInputStream(fileList.elementAt(i));
                        origin = new BufferedInputStream(fi, BUFFER_SIZE);

                        ZipEntry entry = new ZipEntry(fn);
                        // Two paths ending in the same name make putNextEntry throw, and that
                        // lands in the catch below like a missing file.
                        out.putNextEntry(entry);

                        int count;

                        while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                            out.write(data, 0, count);
                        }
                    } catch (Exception e) {

                        // A file that fails is reported and skipped, so the archive is still built
                        // from the rest.
                        e.printStackTrace();

                        Main.instance.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Main.instance, Main.instance.getResources().getString(R.string.file_not_found)+fn,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    } finally {
                        // origin is still null when the very first file could not be opened
                        if (origin != null) {
                            origin.close();
                        }
                    }
                }

            }

            // The XML entry is always added last, even when fileList is null or every file failed.
            ZipEntry entry = new ZipEntry("Handheld_Data.xml");
            out.putNextEntry(entry);
            // getBytes uses the platform default charset, and a null xmlData throws here and is
            // rethrown after the stream is closed.
            out.write(xmlData.getBytes(), 0, xmlData.getBytes().length);


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            out.close();
        }



        // Read after close so the size includes the zip's central directory.
        zipfilesize = context.getFileStreamPath("ZIPFILE").length();
    }

    public void upload() {

        // Thread.start works once per object, so each upload needs a new SFTP instance.
        start();

    }


    @Override
    public void run() {




        try {

            System.err.println("Connecting to " + server);
            int SFTPPORT = 22;

            Session session = null;
            Channel channel = null;
            ChannelSftp channelSftp = null;

            try {

                JSch jsch = new JSch();

                session = jsch.getSession(user, server, SFTPPORT);
                session.setPassword(password);

                Properties config = new Properties();
                // The session accepts the server's host key without comparing it to a known-hosts
                // list.
                config.put("StrictHostKeyChecking", "no");
                session.setConfig(config);
                session.connect();
                channel = session.openChannel("sftp");
                channel.connect();
                channelSftp = (ChannelSftp) channel;
                // A path the server rejects throws SftpException, which shows ftp_cannot_upload
                // instead of the general error toast.
                channelSftp.cd(path);

                InputStream zip = context.openFileInput("ZIPFILE");
                try {
                    // The timestamp in milliseconds gives each upload its own remote name, such as
                    // Handheld_Data_<millis>.zip, so earlier uploads are not overwritten.
                    channelSftp.put(zip, "Handheld_Data_"+System.currentTimeMillis()+".zip");
                } finally {
                    zip.close();
                }

                Main.instance.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Main.instance, Main.instance.getResources().getString(R.string.ftp_completed),
                                Toast.LENGTH_LONG).show();
                    }
                });


            } catch (SftpException ex) {

                Main.instance.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Main.instance, Main.instance.getResources().getString(R.string.ftp_cannot_upload),
                                Toast.LENGTH_LONG).show();
                    }
                });

                ex.printStackTrace();
            } finally {
                if (channelSftp != null) {
                    channelSftp.disconnect();
                }
                if (channel != null) {
                    channel.disconnect();
                }
                if (session != null) {
                    session.disconnect();
                }
            }
        } catch (final Exception e) {
            Main.instance.handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Main.instance, Main.instance.getResources().getString(R.string.ftp_error),
                            Toast.LENGTH_LONG).show();
                }
            });
            e.printStackTrace();
        }
    }


}
