/*
 * Drives the document size screens as a user would, with Screens holding the stack of running
 * screens and polling through runUntil. The first test adds a size on the edit screen and then
 * selects it on the list screen. The second deletes a size across an activity recreation. Checks
 * are made on the stored list through RegistedDocumentSizeList, not on the views. shownMessage
 * lets the add test find each refusal dialog and close it before the next try.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.epson.cameracopy.printlayout.DocumentSizeInfo;
import com.epson.cameracopy.printlayout.RegistedDocumentSizeList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import epson.print.R;
import epson.print.Screens;

/**
 * Camera copy's document size setting: a new size is added (a name already in the list and an
 * empty name are refused), then selected as the current document size.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentSizeJobTest {

    /**
     * One pass through the whole add flow: two refused names, then an accepted one, then selecting
     * it as the current size.
     */
    @Test
    public void aNewSizeIsAddedAndSelected() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Screens screens = new Screens(intent -> null);
        screens.start(new Intent(app, DocumentSizeSettingActivity.class));
        // The condition never holds, so this only runs the screen for the full 500 ms, which gives
        // the list time to load before "Add" is clicked.
        screens.runUntil(500, () -> false);
        screens.click("Add");
        assertTrue(screens.runUntil(2000, () -> screens.top() instanceof DocumentSizeEditActivity));
        DocumentSizeEditActivity edit = (DocumentSizeEditActivity) screens.top();
        EditText name = edit.findViewById(R.id.et_document_size);

        // a name the list already holds, then no name: the screen stays with a message
        name.setText(app.getString(R.string.papersize_a4));
        // Pressing Done makes the edit screen check the name; a refused name leaves the screen
        // open and shows a dialog instead.
        shadowOf(edit).clickMenuItem(R.id.menuSettingsDone);
        // shownMessage dismisses the dialog it finds, so the empty-name check that follows cannot
        // be satisfied by this same dialog.
        assertTrue(screens.runUntil(1000, () -> shownMessage(edit, R.string.exist_documentsize_message)));
        name.setText("");
        shadowOf(edit).clickMenuItem(R.id.menuSettingsDone);
        assertTrue(screens.runUntil(1000, () -> shownMessage(edit, R.string.no_name_documentsize_message)));
        // Neither refusal closed the edit screen; a finishing screen here would mean an invalid
        // size had been accepted.
        assertTrue(!edit.isFinishing());

        // a receipt: the US default of 8.5 x 11 in, made 0.2 in wider
        name.setText("Receipt");
        // Two clicks take the width from 8.5 to 8.7 in, which the assertion near the end checks
        // with a 1e-9 tolerance.
        edit.findViewById(R.id.width_inc_button).performClick();
        edit.findViewById(R.id.width_inc_button).performClick();
        shadowOf(edit).clickMenuItem(R.id.menuSettingsDone);
        // An accepted name closes the edit screen and returns to the list.
        assertTrue(screens.runUntil(2000, () -> screens.top() instanceof DocumentSizeSettingActivity));

        // the new size is the list's last row
        ListView list = screens.top().findViewById(R.id.docsize_list);
        // The added size is expected in the last row; selecting that row scrolls it into view so
        // clicking by its text can find it.
        int last = list.getCount() - 1;
        list.setSelection(last);
        // The condition never holds; the full 200 ms lets the list lay out the scrolled rows.
        screens.runUntil(200, () -> false);
        screens.click("Receipt");
        screens.click(app.getString(R.string.docsize_select));
        // Choosing the size closes the list screen too, so no screen is left on top.
        assertTrue(screens.runUntil(2000, () -> screens.top() == null));
        // The stored current size is read back, so the check covers what was saved rather than
        // what was on screen.
        DocumentSizeInfo current = RegistedDocumentSizeList.getCurrentDocumentSize(app);
        assertEquals("Receipt", current.getDocSizeName(app));
        assertEquals(2, current.getScaleId());
        assertEquals(8.7, current.getWidth(), 1e-9);
        assertEquals(11.0, current.getHeight(), 1e-9);
    }

    /**
     * The row picked before the recreation must still be the one deleted after it. Row 1 is used
     * so the result differs from deleting row 0.
     */
    @Test
    public void theRowPickedBeforeTurningIsDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<DocumentSizeSettingActivity> screen =
                Robolectric.buildActivity(DocumentSizeSettingActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.docsize_list);
        String a3 = app.getString(R.string.papersize_a3);
        // Confirms that row 1 is A3 before anything changes, so the later null lookup really shows
        // a deletion.
        assertEquals(a3, ((DocumentSizeInfo) list.getItemAtPosition(1)).getDocSizeName(app));
        list.performItemClick(list.getChildAt(1), 1, 0);
        // Delete only opens a confirmation; nothing is removed until it is answered.
        screen.get().findViewById(R.id.delete_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the phone is turned while the confirmation is up, then the user answers Yes
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The restored confirmation is found under the "notify-dialog" tag in the recreated
        // activity's fragment manager.
        DialogFragment confirm = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("notify-dialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RegistedDocumentSizeList sizes = RegistedDocumentSizeList.getInstance(app);
        // A3 is gone, and row 0, the automatic size, is still first. So the deletion hit the row
        // picked before the recreation, not a reset selection.
        assertEquals(null, sizes.getItem(a3));
        assertEquals(app.getString(R.string.papersize_auto), sizes.getItem(0).getDocSizeName(app));
    }

    /**
     * Scans the activity's fragments for an added DialogFragment whose dialog window shows the
     * given text. The first match is dismissed and true is returned; otherwise false. It is called
     * repeatedly inside runUntil, so false only means "not yet".
     */
    private static boolean shownMessage(DocumentSizeEditActivity a, int message) {
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment && f.isAdded()
                    && ((androidx.fragment.app.DialogFragment) f).getDialog() != null
                    && Screens.shows(((androidx.fragment.app.DialogFragment) f).getDialog().getWindow().getDecorView(),
                    a.getString(message))) {
                ((androidx.fragment.app.DialogFragment) f).dismiss();
                return true;
            }
        }
        return false;
    }
}
