/*
 * Checks Main's state on launch and the life of its status thread. The status text is filled in
 * after launch, so the test waits for it. Pausing and resuming must leave Main.running alive,
 * while destroying the activity must end it.
 */
package com.raltaro.dorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchShowsDisconnectedStatusAndConnect() throws Exception {
        ActivityController<Main> controller = App.launch();
        Main main = controller.get();
        // The status view stays empty until the first status update runs.
        App.waitFor(() -> ((TextView) main.findViewById(R.id.status)).length() > 0);

        assertEquals("Status: Disconnected", ((TextView) main.findViewById(R.id.status)).getText().toString());
        Menu menu = App.menu(main);
        assertNotNull(menu.findItem(R.id.action_connect));
        assertNull(menu.findItem(R.id.action_disconnect));

        controller.pause().resume();
        assertTrue("the status is refreshed after a pause", main.running.isAlive());
        controller.pause().stop().destroy();
        // Waits up to five seconds for the thread to end after destroy; the assertion that follows
        // fails if it is still running.
        main.running.join(5000);
        assertFalse("the status thread ends with the activity", main.running.isAlive());
    }
}
