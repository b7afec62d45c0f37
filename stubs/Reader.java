/*
 * Stand-in for the handheld RFID/barcode reader, a device. It listens on a loopback port, sends
 * each line of standard input to the app that connects, then reads and drops the app's heartbeat
 * bytes until the app closes the link. Not part of the app build; run it with
 *   java stubs/Reader.java PORT
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Reader {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
             Socket app = server.accept()) {
            OutputStream out = app.getOutputStream();
            BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = lines.readLine()) != null; ) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            InputStream heartbeat = app.getInputStream();
            while (heartbeat.read() != -1) {
            }
        }
    }
}
