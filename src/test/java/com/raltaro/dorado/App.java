/*
 * Test helpers that drive Main through Robolectric as a user would. launch grants permissions and
 * starts the activity, menu and choose go through Main's own menu callbacks, and dialog, click and
 * type act on whichever AlertDialog was shown last. Most helpers idle the main looper after
 * acting, so posted UI work has run before the caller asserts.
 */
package com.raltaro.dorado;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user and Android do, for the tests and the start. */
final class App {
    private App() {
    }

    /** Grants the manifest's permissions as an install does, then launches Main. */
    static ActivityController<Main> launch() throws Exception {
        // Reads every permission the package requests, so Main's runtime permission checks pass
        // without prompting.
        String[] permissions = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.raltaro.dorado", PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        return Robolectric.buildActivity(Main.class).setup();
    }

    /** Runs the UI thread, its clock going with real time, until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round advances the UI thread's clock by 50 ms while background threads run in
            // real time, so posted messages and timers keep pace with them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** A row of the record list, once the list shows every record. */
    static View row(Main main, int position) throws InterruptedException {
        ListView list = main.findViewById(R.id.recordlist);
        // Rows exist as child views only after the adapter's change has been laid out, so the
        // helper waits until the child count matches the adapter.
        waitFor(() -> list.getChildCount() == main.adapter.getCount());
        return list.getChildAt(position);
    }

    /** The options menu as Main prepares it when the user opens it. */
    static Menu menu(Main main) {
        Menu menu = new RoboMenu(main);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks a menu item; fails if the menu does not show it. */
    static void choose(Main main, int item) {
        main.onOptionsItemSelected(menu(main).findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Robolectric records each dialog as it is shown; the helpers assume the latest one is the
        // dialog on screen.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(int field, String text) {
        ((EditText) dialog().findViewById(field)).setText(text);
    }

    /** Settings: enters the device address and saves. */
    static void setDevice(Main main, String address) {
        choose(main, R.id.action_settings);
        type(R.id.device_ip, address);
        click(AlertDialog.BUTTON_POSITIVE);
    }
}
