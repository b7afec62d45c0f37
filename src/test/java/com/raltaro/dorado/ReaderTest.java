/*
 * Checks connecting to a reader over TCP, turning the lines it sends into records, and
 * disconnecting from either end. A loopback ServerSocket plays the reader: connect() saves its
 * address in Settings, chooses Connect, accepts Main's socket and waits for the status line.
 * tearDown's order and sleep keep one test's connection from reaching into the next.
 */
package com.raltaro.dorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Main and Communicator against a reader played by a ServerSocket on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private ServerSocket reader;
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, and a backlog of 1 suffices because only Main connects.
        reader = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        controller = App.launch();
        main = controller.get();
    }

    /**
     * Pausing disconnects; the heartbeat notices within its one-second beat and then marks
     * Main.instance down, so the next test's activity must not be launched before that.
     */
    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        reader.close();
        if (main.comm != null) Thread.sleep(1500);
    }

    private Socket connect() throws Exception {
        App.setDevice(main, "127.0.0.1:" + reader.getLocalPort());
        App.choose(main, R.id.action_connect);
        // accept must follow choosing Connect; it blocks until Main's connection arrives.
        Socket link = reader.accept();
        App.waitFor(() -> status().equals("Status: Connected"));
        return link;
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.status)).getText().toString();
    }

    private String row(int position) throws Exception {
        View row = App.row(main, position);
        return ((TextView) row.findViewById(R.id.record)).getText() + " "
                + ((TextView) row.findViewById(R.id.subrecord)).getText();
    }

    @Test
    public void connectShowsConnectedAndDisconnectInMenu() throws Exception {
        connect();
        assertNotNull(App.menu(main).findItem(R.id.action_disconnect));
        assertNull(App.menu(main).findItem(R.id.action_connect));
    }

    @Test
    public void addressWithoutNumericPortGivesNetworkError() throws Exception {
        // One address has no port and one has a non-numeric port; both must fail before any
        // connection and leave Connect in the menu.
        for (String address : new String[] {"127.0.0.1", "127.0.0.1:port"}) {
            // Clears the previous round's toast so the assertion sees only this round's.
            ShadowToast.reset();
            App.setDevice(main, address);
            App.choose(main, R.id.action_connect);
            assertEquals(main.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
            assertNotNull(App.menu(main).findItem(R.id.action_connect));
        }
    }

    @Test
    public void linesFromTheReaderBecomeRowsNewestFirst() throws Exception {
        OutputStream out = connect().getOutputStream();
        // Four lines: five fields with EPC, TID and USER; four fields with an empty TID; three
        // fields, read as a barcode; and two fields, which no format accepts.
        out.write("X,E1,T1,U1,S7\nX,E2,,S8\nX,B3,S9\nX,S10\n".getBytes());
        out.flush();
        // The toast for the last line shows that all four lines have been handled, the first three
        // as rows.
        App.waitFor(() -> "Unknown data format".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(3, main.adapter.getCount());
        // Newest first, so B3 is row 0. The row text is the value, its type in angle brackets,
        // then the serial on a new line.
        assertTrue(row(0).matches("B3 .*  <BARCODE>\nS9"));
        assertTrue(row(1).matches("E2 .*  <EPC>\nS8"));
        assertTrue(row(2).matches("E1 .*  <All>\nS7"));
        // The oldest row comes from the five-field line and keeps both TID and USER.
        DataRecord all = main.adapter.getItem(2);
        assertEquals("T1 U1", all.getTID() + " " + all.getUSER());
    }

    @Test
    public void fiveFieldTypeFollowsTheFieldsThatAreSet() throws Exception {
        // The type names which of EPC, TID and USER are non-empty. Fields holding only a space
        // give UNKNOWN. Each new record lands at row 0, so getItem(0) is always the record just
        // read.
        String[][] cases = {
            {"X,E,T,U,S", "All"}, {"X,E,T,,S", "EPC+TID"}, {"X,E,,U,S", "EPC+USER"}, {"X,E,,,S", "EPC"},
            {"X,,T,,S", "TID"}, {"X,,,U,S", "USER"}, {"X, , , ,S", "UNKNOWN"},
        };
        for (String[] c : cases) {
            main.readRecord(c[0]);
            assertEquals(c[0], c[1], main.adapter.getItem(0).getType());
        }
    }

    @Test
    public void disconnectFromMenuShowsDisconnected() throws Exception {
        Socket link = connect();
        App.choose(main, R.id.action_disconnect);
        App.waitFor(() -> status().equals("Status: Disconnected"));
        assertNotNull(App.menu(main).findItem(R.id.action_connect));
        // After Disconnect, Main must close its end: the loop drains any heartbeat bytes until end
        // of stream, and the five-second timeout fails the test if the socket stays open.
        link.setSoTimeout(5000);
        InputStream heartbeat = link.getInputStream();
        while (heartbeat.read() != -1) {
        }
    }

    @Test
    public void readerClosingItsEndShowsDisconnectedToast() throws Exception {
        connect().close();
        // Main notices the closed socket and shows the toast, then updates the status.
        App.waitFor(() -> "Disconnected".equals(ShadowToast.getTextOfLatestToast()));
        App.waitFor(() -> status().equals("Status: Disconnected"));
        assertNotNull(App.menu(main).findItem(R.id.action_connect));
    }
}
