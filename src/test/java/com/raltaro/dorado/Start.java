/*
 * Runs the app for a manual look instead of asserting. It launches Main, connects to the address
 * given in the reader system property if there is one, and lets the UI run for five seconds. It
 * then prints the status line and one line per visible row; without the property it shows only the
 * disconnected start.
 */
package com.raltaro.dorado;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches Main in Robolectric as Android does and, given -Dreader=host:port, enters
 * that address in Settings and taps Connect. After a few seconds it prints what the screen shows.
 * Not a test: surefire runs it only when asked with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Main main = App.launch().get();
        String reader = System.getProperty("reader");
        if (reader != null) {
            App.setDevice(main, reader);
            App.choose(main, R.id.action_connect);
        }
        long end = System.currentTimeMillis() + 5000;
        // waitFor idles the UI thread in 50 ms steps, so lines from the reader keep reaching the
        // list for the full five seconds.
        App.waitFor(() -> System.currentTimeMillis() > end);

        System.out.println(((TextView) main.findViewById(R.id.status)).getText());
        ListView list = main.findViewById(R.id.recordlist);
        // Only rows laid out as ListView children are printed, not every record in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.record)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.subrecord)).getText().toString().replace('\n', ' '));
        }
    }
}
