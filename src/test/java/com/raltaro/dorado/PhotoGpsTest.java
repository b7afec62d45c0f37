/*
 * Exercises one record's edit dialog: a photo from the camera or the gallery, and attaching the
 * last GPS location. A Gallery content provider registered under MediaStore's authority answers
 * every image query with one file. answer() replays the other app's return in Android's order:
 * pause, result, resume.
 */
package com.raltaro.dorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** A record's photo (camera, gallery) and GPS, from its edit dialog. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGpsTest {
    /** The gallery's MediaStore provider: every image URI is the one file the test wrote. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets the path
         * before registering it.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with only the DATA column, whatever the URI, projection or selection, so any
            // gallery URI resolves to this path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        /** MediaStore.scanFile, run by Android on the camera's output file: here it keeps its file URI. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() throws Exception {
        controller = App.launch();
        main = controller.get();
        // Adds a single barcode record, A, which the tests edit through row 0.
        main.readRecord("X,A,S1");
    }

    private View row() throws Exception {
        return App.row(main, 0);
    }

    private Button edit(int button) throws Exception {
        row().findViewById(R.id.edit).performClick();
        // Clicking edit opens a fresh dialog for the record; the wanted button is then found
        // inside that dialog.
        return (Button) App.dialog().findViewById(button);
    }

    /** The other app returns as Android does: pause, the result, resume. */
    private void answer(IntentForResult started, int resultCode, Uri image) {
        controller.pause();
        // The result carries the URI as data even when cancelled, so a cancelled camera must still
        // leave the record without a photo.
        shadowOf(main).receiveResult(started.intent, resultCode, new Intent().setData(image));
        controller.resume();
    }

    @Test
    public void photoFromCameraOrGalleryIsKeptShownAndRemoved() throws Exception {
        File image = new File(main.getCacheDir(), "a.png");
        // 1000 by 750 pixels, so the dialog's 320-wide preview is a real downscale.
        ImageIO.write(new BufferedImage(1000, 750, BufferedImage.TYPE_INT_RGB), "png", image);
        Gallery.path = image.getPath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Uri uri = Uri.parse("content://media/external/images/media/1");

        Button photo = edit(R.id.photobtn);
        assertEquals("Add photo", photo.getText().toString());
        photo.performClick();
        // Tapping Add photo starts the camera capture intent for a result.
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        answer(camera, Activity.RESULT_CANCELED, uri);
        assertFalse(main.adapter.getItem(0).hasPhoto());

        edit(R.id.choosebtn).performClick();
        IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // The gallery request is wrapped in another intent; the GET_CONTENT request for images is
        // its EXTRA_INTENT.
        Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        // The camera and the gallery share one request code, so the two results differ only in
        // what they carry.
        assertEquals(camera.requestCode, gallery.requestCode);
        answer(gallery, Activity.RESULT_OK, uri);

        // The record keeps the file path from the provider's DATA column, not the content URI.
        assertEquals(image.getPath(), main.adapter.getItem(0).getPhoto());
        assertNotNull(((ImageView) row().findViewById(R.id.photo)).getDrawable());
        ImageView shown = (ImageView) App.dialog().findViewById(R.id.photo);
        // The preview is 320 pixels wide, taken here from a 1000-wide source.
        assertEquals(320, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        // Once a photo is attached, the gallery button is hidden and the photo button removes the
        // photo instead of adding one.
        assertEquals(View.GONE, App.dialog().findViewById(R.id.choosebtn).getVisibility());
        Button remove = (Button) App.dialog().findViewById(R.id.photobtn);
        assertEquals("Remove photo", remove.getText().toString());
        remove.performClick();
        assertFalse(main.adapter.getItem(0).hasPhoto());

        edit(R.id.photobtn).performClick();
        camera = shadowOf(main).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the image at the EXTRA_OUTPUT location Main chose, as a camera app
        // would, and then answers with no data URI.
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
        answer(camera, Activity.RESULT_OK, null);
        // With no data URI, the photo becomes the output path Main handed to the camera.
        assertEquals(output.getPath(), main.adapter.getItem(0).getPhoto());
    }

    @Test
    public void gpsTakesTheLastLocationAndIsRemoved() throws Exception {
        edit(R.id.gpsbtn).performClick();
        // No location has been reported yet, so pressing GPS only shows a toast and leaves the
        // record without GPS.
        assertEquals("GPS is not available yet", ShadowToast.getTextOfLatestToast());
        assertFalse(main.adapter.getItem(0).hasGPS());
        // Closes this edit dialog, so the next edit opens a new one.
        App.click(AlertDialog.BUTTON_POSITIVE);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        // Delivers a GPS location through the shadow LocationManager to the listeners Main
        // registered.
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(location);
        // One idle round lets the location's delivery run on the main looper before the next tap.
        App.waitFor(() -> true);
        edit(R.id.gpsbtn).performClick();

        GPS gps = main.adapter.getItem(0).getGPS();
        assertEquals(52.5, gps.lat, 0);
        assertEquals(13.4, gps.lon, 0);
        assertNotNull(((ImageView) row().findViewById(R.id.gps)).getDrawable());
        // The record is ticked so that it appears in the XML output, where GPS is written as
        // LATITUDE and LONGITUDE inside a GPS element.
        main.adapter.getItem(0).setCheck(true);
        assertTrue(((String) main.getXMLOutput()[0]).contains("<GPS><LATITUDE>52.5</LATITUDE><LONGITUDE>13.4</LONGITUDE></GPS>"));

        // When GPS is already set, the same button removes it.
        Button remove = edit(R.id.gpsbtn);
        assertEquals("Remove GPS", remove.getText().toString());
        remove.performClick();
        assertNull(main.adapter.getItem(0).getGPS());
    }
}
