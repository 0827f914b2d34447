/*
 * Drives ActivityRequestPermissions through its three outcomes. startRequest lets a plain activity
 * call requestPermission, takes the intent that call started and launches the request screen with
 * it, so the screen reads its request exactly as a caller sends it. Each test then hands the
 * screen a permission result directly: granted, empty or denied, and checks how it finishes or
 * what it offers.
 */
package epson.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A screen asks for a permission through ActivityRequestPermissions, which reads its request from the intent. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestJobTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    private ActivityRequestPermissions startRequest() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Two titles and two messages for the camera; the denial test expects the second message
        // in its dialog.
        ActivityRequestPermissions.Permission permission = new ActivityRequestPermissions.Permission(CAMERA,
                new String[]{"Camera", "Camera off"}, new String[]{"Allow the camera", "Turn it on in settings"});
        ActivityRequestPermissions.requestPermission(caller, permission, 7);
        // The shadow records the started intent instead of running it, so the request screen is
        // built from that intent by hand.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityRequestPermissions.class, intent).setup().get();
    }

    @Test
    public void grantedPermissionFinishesWithOk() {
        ActivityRequestPermissions activity = startRequest();
        // On start the screen has asked Android for exactly the camera permission.
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void interruptedRequestFinishesWithoutOk() {
        ActivityRequestPermissions activity = startRequest();
        // Android delivers empty arrays when a request is interrupted; with no grant to read, the
        // screen finishes as cancelled.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void denialThatWillNotBeAskedAgainOffersTheSettings() {
        ActivityRequestPermissions activity = startRequest();
        // Nothing in the test marks the camera as a permission to explain again, so this denial
        // takes the path that offers the settings.
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Turn it on in settings", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, which starts the settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
