/*
 * Checks the Settings dialog, the About and Exit menu items, and that records and settings are
 * restored when a new Main starts. field and checked read views of the latest dialog.
 */
package com.raltaro.dorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings, About, Exit, and what survives a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static String field(int id) {
        return ((EditText) App.dialog().findViewById(id)).getText().toString();
    }

    private static boolean checked(int id) {
        return ((RadioButton) App.dialog().findViewById(id)).isChecked();
    }

    @Test
    public void saveStoresTheSettingsAndCancelLeavesThem() throws Exception {
        Main main = App.launch().get();
        App.choose(main, R.id.action_settings);
        // On a fresh start: the default reader address, FTP path /, an empty server field, and
        // plain FTP selected.
        assertEquals("10.10.100.254:8899 / ", field(R.id.device_ip) + " " + field(R.id.ftp_path) + " " + field(R.id.ftp_server));
        assertTrue(checked(R.id.ftp_option));
        App.type(R.id.device_ip, "127.0.0.1:9000");
        App.type(R.id.ftp_server, "127.0.0.1");
        App.type(R.id.ftp_user, "dorado");
        App.type(R.id.ftp_pass, "secret");
        App.type(R.id.ftp_path, "/upload");
        // Only the positive button saves, and the cancelled edit that follows must leave these
        // values in place.
        App.dialog().findViewById(R.id.sftp_option).performClick();
        App.click(AlertDialog.BUTTON_POSITIVE);

        App.choose(main, R.id.action_settings);
        App.type(R.id.ftp_user, "other");
        App.click(AlertDialog.BUTTON_NEGATIVE);

        App.choose(main, R.id.action_settings);
        assertEquals("127.0.0.1:9000 127.0.0.1 dorado secret /upload", field(R.id.device_ip) + " " + field(R.id.ftp_server)
                + " " + field(R.id.ftp_user) + " " + field(R.id.ftp_pass) + " " + field(R.id.ftp_path));
        assertTrue(checked(R.id.sftp_option));
        assertFalse(checked(R.id.ftp_option));
        // Clicking a radio button changes the setting at once, without pressing save.
        App.dialog().findViewById(R.id.ftp_option).performClick();
        assertTrue(main.setting.isUsingFTP());
    }

    @Test
    public void aboutShowsTheVersionAndExitFinishes() throws Exception {
        Main main = App.launch().get();
        App.choose(main, R.id.action_about);
        // The About message starts with the version line and a blank line before the string
        // resource.
        assertEquals("Version 1.1\n\n" + main.getString(R.string.about_message), shadowOf(App.dialog()).getMessage());
        App.click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(App.dialog().isShowing());

        App.choose(main, R.id.action_exit);
        // Exit finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void recordsAndSettingsSurviveARestart() throws Exception {
        ActivityController<Main> controller = App.launch();
        Main main = controller.get();
        // Records, a photo path, GPS and the device address must all come back after the activity
        // is destroyed and a new one launched.
        main.readRecord("X,E1,T1,,S7");
        main.readRecord("X,B2,S8");
        main.adapter.getItem(1).setPhoto("/sdcard/DCIM/a.jpg");
        main.adapter.getItem(1).setGPS(new GPS(52.5, 13.4));
        App.setDevice(main, "127.0.0.1:9000");
        controller.pause().stop().destroy();

        main = App.launch().get();
        assertEquals(2, main.adapter.getCount());
        // Newest first, so item 1 is the older EPC+TID record and item 0 the barcode.
        DataRecord record = main.adapter.getItem(1);
        assertEquals("E1 T1 EPC+TID S7 /sdcard/DCIM/a.jpg", record.getEPC() + " " + record.getTID() + " "
                + record.getType() + " " + record.getSerial() + " " + record.getPhoto());
        assertEquals(52.5, record.getGPS().lat, 0);
        assertEquals(13.4, record.getGPS().lon, 0);
        assertEquals("B2", main.adapter.getItem(0).getBarcode());
        App.choose(main, R.id.action_settings);
        assertEquals("127.0.0.1:9000", field(R.id.device_ip));
    }
}
