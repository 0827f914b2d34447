/*
 * Starts PermissionManagerActivity for the BLUETOOTH request the way a caller would. The test then
 * answers the explanation dialog that appears before any system permission request. OK leads to a
 * request for the scan and connect permissions. Cancel finishes with RESULT_CANCELED and is
 * remembered, so a later request finishes without showing the dialog.
 */
package epson.common.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** PermissionManagerActivity explains the Bluetooth permissions in a CustomDialog before asking for them. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPermissionJobTest {

    /**
     * requestPermission only starts an activity from the caller. Its intent is taken from the
     * caller's shadow and used to build the real activity, and the looper is idled so the dialog
     * is on screen when this returns.
     */
    private PermissionManagerActivity start() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionManagerActivity.requestPermission(caller, PermissionManagerActivity.PermissionRequest.BLUETOOTH, 3);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        PermissionManagerActivity activity = Robolectric.buildActivity(PermissionManagerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The cast is to the androidx AlertDialog, the dialog type the activity shows; ShadowDialog is
     * used because ShadowAlertDialog follows only framework dialogs.
     */
    private static void click(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okAsksForTheBluetoothPermissions() {
        PermissionManagerActivity activity = start();
        click(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void cancelIsRememberedAndFailsTheNextRequestAtOnce() {
        PermissionManagerActivity activity = start();
        click(DialogInterface.BUTTON_NEGATIVE);
        // Cancel ends the activity without ever reaching the system permission request.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Clearing the latest dialog lets the assertNull below tell "no dialog shown" apart from
        // the old one.
        ShadowDialog.reset();
        // A new activity instance still knows about the earlier cancel, so the refusal outlives
        // the first activity.
        PermissionManagerActivity again = start();
        assertTrue(again.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
