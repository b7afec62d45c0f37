package com.raltaro.dorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchShowsDisconnectedStatusAndConnect() throws Exception {
        Main main = App.launch().get();
        App.waitFor(() -> ((TextView) main.findViewById(R.id.status)).length() > 0);

        assertEquals("Status: Disconnected", ((TextView) main.findViewById(R.id.status)).getText().toString());
        Menu menu = App.menu(main);
        assertNotNull(menu.findItem(R.id.action_connect));
        assertNull(menu.findItem(R.id.action_disconnect));
    }
}
