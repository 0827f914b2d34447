/*
 * Pins an activity to the orientation it is showing now, so the screen stops rotating.
 * lockScreenRotation reads the display's rotation from its natural position and the
 * configuration's current portrait or landscape flag. It combines the two to choose one of four
 * fixed SCREEN_ORIENTATION values and requests that value on the activity.
 */
package epson.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;

import epson.common.helper.DisplayCompat;

public class OsAssistant {
    public static void lockScreenRotation(Activity activity) {
        Display display = DisplayCompat.getDisplayCompat(activity.getWindowManager(), activity);
        Configuration configuration = activity.getResources().getConfiguration();
        // Rotation alone cannot decide the result, because a device whose natural position is
        // landscape reports ROTATION_0 while in landscape. The configuration flag tells which of
        // the two cases applies.
        switch (display.getRotation()){
            case Surface.ROTATION_0:   // natural rotation
                if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;

            // Example: a portrait-natural phone turned a quarter turn reports ROTATION_90 with a
            // landscape configuration and locks to LANDSCAPE. A landscape-natural device at
            // ROTATION_90 reports portrait and locks to REVERSE_PORTRAIT.
            case Surface.ROTATION_90:
                if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;

            case Surface.ROTATION_180: // upside down
                if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            // Mirrors ROTATION_90 in the opposite direction: a portrait configuration maps to
            // plain PORTRAIT and a landscape one to REVERSE_LANDSCAPE.
            case Surface.ROTATION_270:
                if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            // Any other rotation value leaves the requested orientation as it was.
            default:
                break;
        }
    }
}
