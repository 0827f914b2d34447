/*
 * Launches a transparent helper activity that asks for a set of runtime permissions and reports
 * the outcome to the caller as RESULT_OK or RESULT_CANCELED. A caller can first use
 * checkPermission to test the permissions; if any is missing, it calls a requestPermission
 * overload, which packs the names into the launch intent. onCreate reads them back and shows the
 * system request. onRequestPermissionsResult reads the same intent extra again to judge the
 * answers, sets the result and finishes.
 */
package epson.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

import epson.print.Util.EPLog;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityRequestPermission extends Activity {

    /**
     * Intent extra key under which the requested permission names travel as an ArrayList of
     * strings, written by requestPermission and read in both callbacks.
     */
    private static final String KEY_PERMISSIONS = "KEY_PERMISSIONS";

    private static final int ID_ENABLED_PERMISSION = 1;
    private static final String TAG = "ActivityRequestPermission";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // The permission list exists only when the activity was started through one of the
            // requestPermission helpers.
            ArrayList<String> permissions = intent.getExtras().getStringArrayList(KEY_PERMISSIONS);
            String[] strarray = permissions.toArray(new String[0]);
            requestPermissions(strarray, ID_ENABLED_PERMISSION);
        } else {
            finish();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Answers to any other request code are ignored and the activity stays open.
        if (requestCode == ID_ENABLED_PERMISSION) {
            int cnt = 0;
            Intent intent = getIntent();
            ArrayList<String> raw_permissions = intent.getExtras().getStringArrayList(KEY_PERMISSIONS);

            for (int i=0; i < permissions.length; i++) {

                // Only permissions that were in the original request and came back granted are
                // counted.
                if(raw_permissions.contains(permissions[i]) &&
                        grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    EPLog.d(TAG, "PERMISSION_GRANTED " + permissions[i]);
                    cnt++;
                }
            }

            // An empty answer array is treated as a refusal, so success needs at least one answer
            // and every answer counted; for example 2 requested, 1 granted gives cnt 1 of 2 and
            // RESULT_CANCELED.
            if(permissions.length > 0 && cnt == permissions.length) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }

            finish();
        }
    }

    /**
     * Returns false at the first permission that is not granted; an empty array returns true.
     */
    public static boolean checkPermission(Context context, String[] permissions) {

        for(String p: permissions) {
            int result = context.checkSelfPermission(p);
            if(result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }


    /**
     * The result comes back to the activity's onActivityResult under requestCode.
     */
    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {

        Intent intent = new Intent(activity, ActivityRequestPermission.class);

        ArrayList<String> permList = new ArrayList<>();
        permList.addAll(Arrays.asList(permissions));

        intent.putExtra(KEY_PERMISSIONS, permList);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the Activity overload, but the result is delivered to the fragment's
     * onActivityResult.
     */
    public static void requestPermission(Fragment fragment, String[] permissions, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), ActivityRequestPermission.class);

        ArrayList<String> permList = new ArrayList<>();
        permList.addAll(Arrays.asList(permissions));

        intent.putExtra(KEY_PERMISSIONS, permList);
        fragment.startActivityForResult(intent, requestCode);
    }


}
