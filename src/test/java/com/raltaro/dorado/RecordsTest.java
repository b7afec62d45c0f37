/*
 * Covers the record list's selection actions on three barcode records. Each read goes to the top,
 * so after setUp row 0 is C and row 2 is A. labels() joins the barcodes in adapter order to show
 * the list's contents and order in one string. Ticks go through each row's CheckBox view, so these
 * tests also check that ticks follow records when rows shift.
 */
package com.raltaro.dorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Records read A, B, C (the list shows C, B, A): tick, select all, delete, edit and e-mail. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private Main main;

    @Before
    public void setUp() throws Exception {
        main = App.launch().get();
        main.readRecord("X,A,S1");
        main.readRecord("X,B,S2");
        main.readRecord("X,C,S3");
    }

    private View row(int position) throws Exception {
        return App.row(main, position);
    }

    private void tick(int position) throws Exception {
        row(position).findViewById(R.id.checkbox).performClick();
    }

    private String labels() {
        StringBuilder labels = new StringBuilder();
        // getAllData is in display order, newest first.
        for (DataRecord record : main.adapter.getAllData()) labels.append(record.getBarcode());
        return labels.toString();
    }

    @Test
    public void tickAndSelectAllShowTheSelectionActions() throws Exception {
        // With nothing ticked the selection actions are hidden; one tick shows delete, e-mail and
        // upload.
        assertNull(App.menu(main).findItem(R.id.action_delete_selected_items));
        tick(0);
        Menu menu = App.menu(main);
        assertNotNull(menu.findItem(R.id.action_delete_selected_items));
        assertNotNull(menu.findItem(R.id.action_email_selected_items));
        assertNotNull(menu.findItem(R.id.action_upload));

        // D arrives at the top and pushes C to row 1; the tick must follow record C and not stay
        // on row 0.
        main.readRecord("X,D,S4");
        assertTrue("C stays ticked when D arrives", ((CheckBox) row(1).findViewById(R.id.checkbox)).isChecked());
        assertEquals("C", labels().substring(1, 2));
        assertTrue(main.adapter.getItem(1).isChecked());
        assertFalse(main.adapter.getItem(0).isChecked());

        // Select all ticks every record, down to the bottom row. Choosing it again while all are
        // ticked clears the selection and hides Upload.
        App.choose(main, R.id.action_selectall);
        assertTrue(main.adapter.isAllSelected());
        assertTrue(((CheckBox) row(3).findViewById(R.id.checkbox)).isChecked());
        App.choose(main, R.id.action_selectall);
        assertTrue(main.adapter.getAllSelectedId().isEmpty());
        assertNull(App.menu(main).findItem(R.id.action_upload));
    }

    @Test
    public void deleteRemovesExactlyTheTickedRecords() throws Exception {
        // Row 2 is A. Delete asks for confirmation, and the positive button removes the record.
        tick(2);
        App.choose(main, R.id.action_delete_selected_items);
        App.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("CB", labels());

        main.readRecord("X,D,S4");
        // After A's removal the list is C, B; the check ensures D's new id differs from C's even
        // though the list shrank.
        assertNotEquals("D's id is not C's", main.adapter.getItem(1).getId(), main.adapter.getItem(0).getId());
        tick(1);
        App.choose(main, R.id.action_delete_selected_items);
        // Cancelling keeps the tick on C, so deleting again without ticking again removes C.
        App.click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("DCB", labels());
        App.choose(main, R.id.action_delete_selected_items);
        App.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("DB", labels());
    }

    @Test
    public void editDialogShowsTheRecordAndRemovesIt() throws Exception {
        row(1).findViewById(R.id.edit).performClick();
        String detail = ((TextView) App.dialog().findViewById(R.id.recorddetail)).getText().toString();
        // The detail lists time, EPC, TID, USER and BARCODE; a barcode record has only BARCODE
        // filled.
        assertTrue(detail, detail.matches("Record time: .+\nEPC: \nTID: \nUSER: \nBARCODE: B"));
        // In the edit dialog the positive button only closes; the negative button removes the
        // record.
        App.click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(App.dialog().isShowing());
        assertEquals("CBA", labels());

        row(1).findViewById(R.id.edit).performClick();
        App.click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("CA", labels());
    }

    @Test
    public void emailZipsTheTickedRecordsWithTheirPhotos() throws Exception {
        File photo = new File(main.getCacheDir(), "a.jpg");
        // An empty file is enough, since only the entry name and the XML reference are checked.
        new FileOutputStream(photo).close();
        main.adapter.getItem(2).setPhoto(photo.getPath());
        tick(2);
        App.choose(main, R.id.action_email_selected_items);
        // The e-mail intent is started only after the zip is built, so the test waits for it.
        App.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        // The SEND intent arrives wrapped; it is read from EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        File zip = new File(main.getExternalCacheDir(), "Handheld_Data.zip");
        assertEquals(Uri.fromFile(zip), send.getParcelableExtra(Intent.EXTRA_STREAM));
        try (ZipFile entries = new ZipFile(zip)) {
            List<String> names = new ArrayList<>();
            for (ZipEntry entry : Collections.list(entries.entries())) names.add(entry.getName());
            // Entries in order: the photo under its bare file name, then the XML.
            assertEquals(List.of("a.jpg", "Handheld_Data.xml"), names);
            String xml = new String(entries.getInputStream(entries.getEntry("Handheld_Data.xml")).readAllBytes());
            // Splitting on <RECORD> gives one more piece than there are records, so exactly one
            // record, A, is exported; it names its image by file name only.
            assertEquals(1, xml.split("<RECORD>").length - 1);
            assertTrue(xml, xml.contains("<BARCODE>A</BARCODE>") && xml.contains("<IMAGE_NAME>a.jpg</IMAGE_NAME>"));
        }
    }
}
