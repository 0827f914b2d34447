/*
 * Runs a runtime permission request as its own activity and reports the outcome to the caller
 * through the activity result. A caller uses a static requestPermission overload to launch it with
 * a Serializable Permission extra, and onCreate requests all of its keys at once.
 * onRequestPermissionsResult counts grants and shows a dialog for each denial: the rationale
 * variant re-requests that one permission, and the never-ask-again variant opens the app settings,
 * after which onActivityResult requests every key again. The activity finishes with RESULT_OK only
 * when every result in one callback is granted; Cancel finishes it without a result.
 */
package epson.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import epson.common.helper.ExtrasCompat;
import epson.print.Util.EPLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provide services for requesting single or multiple permissions.
 */
public class ActivityRequestPermissions extends Activity {

    private static final String TAG = "ActivityRequestPermission";
    private static final String KEY_PERMISSIONS = "KEY_PERMISSIONS";
    private static final int APPLICATION_DETAILS_SETTINGS = 0;
    private static final int ID_ENABLED_PERMISSION = 1;
    /**
     * Requested permissions and dialog texts, read from the launching intent in onCreate; every
     * later callback takes its keys and texts from here.
     */
    Permission mPermissionObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mPermissionObject = ExtrasCompat.getSerializableExtraCompat(intent, KEY_PERMISSIONS, Permission.class);
            String[] permissionKey = mPermissionObject.getPermissionKey();
            // All keys go in one call with ID_ENABLED_PERMISSION, so the answer arrives in
            // onRequestPermissionsResult.
            requestPermissions(permissionKey, ID_ENABLED_PERMISSION);
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ID_ENABLED_PERMISSION: {
                int count = 0;
                for (int i = 0; i < permissions.length; i++) {
                    // keyIndex is the position of this result's permission in the stored list, or
                    // -1 if it is absent; it selects which entry's dialog texts are used.
                    int keyIndex = Arrays.asList(mPermissionObject.getPermissionKey()).indexOf(permissions[i]);
                    String enabledPermissionKey = keyIndex >= 0 ? mPermissionObject.getPermissionKey(keyIndex) : null;
                    // Result i is matched by name to its stored key, since a retry requests only one
                    // permission; an unknown entry is neither counted nor prompted.
                    if (permissions[i].equals(enabledPermissionKey)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            EPLog.d(TAG, "PERMISSION_GRANTED " + permissions[i]);
                            count++;
                        } else {
                            // After a denial, false means the user chose not to be asked again, so
                            // the texts at index 1 and the settings route are used; true uses the
                            // texts at index 0 and asks again.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                                String title = mPermissionObject.getDialogTitle(keyIndex, 1);
                                String message = mPermissionObject.getDialogMessage(keyIndex, 1);
                                //Show never ask again dialog;
                                PermisionAlertDialog(permissions[i], true, title, message);
                            } else {
                                String title = mPermissionObject.getDialogTitle(keyIndex, 0);
                                String message = mPermissionObject.getDialogMessage(keyIndex, 0);
                                //Show the dialog
                                PermisionAlertDialog(permissions[i], false, title, message);
                            }
                        }
                    }
                }
                // An empty result array means the request was interrupted, so the activity finishes
                // without a result. Finishes with RESULT_OK only when every result was granted.
                if (permissions.length == 0) {
                    finish();
                } else if (count == permissions.length) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // A result was denied, so the activity stays open and the dialogs shown above
                    // decide the next step: another request, or finish through Cancel.
                    return;
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case APPLICATION_DETAILS_SETTINGS:
                // Returning from the app settings re-requests every stored key whatever the result
                // code, so permissions enabled there reach onRequestPermissionsResult and can
                // complete with RESULT_OK.
                requestPermissions(mPermissionObject.getPermissionKey(), ID_ENABLED_PERMISSION);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Check if following permissions is available for passed in application context (controller context).
     *
     * @param context Context is used to check permission.
     * @param permKey Permissions which need to check.
     * @return {@code true} if permission is enable {@code false} otherwise.
     */
    public static boolean checkPermission(Context context, String permKey[]) {
        // Returns true for an empty array and stops at the first permission that is not granted.
        boolean grant = true;
        for (String aPermKey : permKey) {
            if (context.checkSelfPermission(aPermKey) != PackageManager.PERMISSION_GRANTED) {
                grant = false;
                break;
            }
        }
        return grant;
    }

    /**
     * Request permission for invocation activity.
     *
     * @param activity          Activity is started this activity.
     * @param permissionRequest Contain permission need request and text for dialog.
     * @param requestCode       RequestCodes use for startActivityForResult.
     */
    public static void requestPermission(Activity activity, Permission permissionRequest, int requestCode) {
        // The caller's requestCode comes back with RESULT_OK once everything is granted, and with
        // RESULT_CANCELED when the activity finishes without setting a result.
        Intent intent = new Intent(activity, ActivityRequestPermissions.class);
        intent.putExtra(KEY_PERMISSIONS, permissionRequest);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Request permission for invocation fragment.
     *
     * @param fragment          Fragment are started this activity.
     * @param permissionRequest Contain permission need request and text for dialog.
     * @param requestCode       RequestCodes use for startActivityForResult.
     */
    public static void requestPermission(Fragment fragment, Permission permissionRequest, int requestCode) {
        // Same launch as the activity overload, but the result is delivered to the fragment's
        // onActivityResult.
        Intent intent = new Intent(fragment.getActivity(), ActivityRequestPermissions.class);
        intent.putExtra(KEY_PERMISSIONS, permissionRequest);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Start activity show list of applications in setting.
     *
     * @param packageName to show in application and setting.
     */
    private void startApplicationManagementActivity(String packageName) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + packageName));
        // Request code APPLICATION_DETAILS_SETTINGS (0) routes the return to onActivityResult,
        // which requests the permissions again.
        startActivityForResult(intent, APPLICATION_DETAILS_SETTINGS);
    }

    /**
     * Check OS runtime permission available.
     *
     * @return {@code true} if OS runtime permission supported. {@code false} otherwise.
     */
    public static boolean isRuntimePermissionSupported() {
        // True only below API level 29 (Q); on 29 and later it returns false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Each entry is a String[3][]: the PERMISSION_KEY row holds a one-element key array, and the
     * DIALOG_TITLE and DIALOG_MESSAGE rows hold text arrays that onRequestPermissionsResult reads
     * at index 0 for the rationale dialog and index 1 for the settings dialog.
     */
    public static class Permission implements Serializable {

        static final int PERMISSION_KEY = 0;
        static final int DIALOG_TITLE = 1;
        static final int DIALOG_MESSAGE = 2;
        static final int PARAMETER_SIZE = 3;

        private ArrayList<String[][]> mArrayPermission = new ArrayList<>();

        public Permission(String permissionKey, String[] dialogTitle, String[] dialogMessage) {
            addPermission(permissionKey, dialogTitle, dialogMessage);
        }

        public void addPermission(String permissionKey, String[] dialogTitle, String[] dialogMessage) {
            String[][] mPermission = new String[PARAMETER_SIZE][];
            // Example: new Permission(CAMERA, {t0, t1}, {m0, m1}) stores {{CAMERA}, {t0, t1}, {m0,
            // m1}}, so getPermissionKey() returns {CAMERA} and getDialogTitle(0, 1) returns t1.
            mPermission[PERMISSION_KEY] = new String[]{permissionKey};
            mPermission[DIALOG_TITLE] = dialogTitle;
            mPermission[DIALOG_MESSAGE] = dialogMessage;
            mArrayPermission.add(mPermission);
        }

        public ArrayList<String[][]> getArrayPermission() {
            return mArrayPermission;
        }

        public int getPermissionSize() {
            return mArrayPermission.size();
        }

        public String[] getPermissionKey() {
            // Keys come in insertion order, so their array positions match the keyIndex used by
            // getDialogTitle and getDialogMessage.
            String[] permissionKey = new String[getPermissionSize()];
            for (int i = 0; i < permissionKey.length; i++) {
                permissionKey[i] = getPermissionKey(i);
            }
            return permissionKey;
        }

        public String getPermissionKey(int id) {
            try {
                return mArrayPermission.get(id)[PERMISSION_KEY][0];
            } catch (NullPointerException e) {
                return null;
            }
        }

        public String getDialogTitle(int keyIndex, int index) {
            try {
                return mArrayPermission.get(keyIndex)[DIALOG_TITLE][index];
            } catch (NullPointerException e) {
                return null;
            }
        }

        public String getDialogMessage(int keyIndex, int index) {
            try {
                return mArrayPermission.get(keyIndex)[DIALOG_MESSAGE][index];
            } catch (NullPointerException e) {
                return null;
            }
        }
    }

    /**
     * Builds dialog messages from a shared top text, a blank line, the caller's message and
     * another blank line, followed by either a fixed bottom text (setMessage2) or a settings
     * prompt with the permission name formatted in (setMessage3A). The separator "\n \n" puts a
     * space on the middle line.
     */
    public static class DialogParameter {
        public static String setMessage2(Fragment fragment, String message) {
            return setMessage2(fragment.getContext(), message);
        }

        public static String setMessage3A(Fragment fragment, String message, String permission) {
            return setMessage3A(fragment.getContext(), message, permission);
        }

        public static String setMessage2(Context context, String message) {
            return getMessageTop(context, message) + "\n \n" + context.getString(R.string.permission_dialog_message_bottom);
        }

        public static String setMessage3A(Context context, String message, String permission) {
            // String.format substitutes permission into the resource text; the fragment overloads
            // pass fragment.getContext(), so they need an attached fragment.
            return getMessageTop(context, message) + "\n \n" + String.format(context.getString(R.string.permission_dialog_message_prompt_setting), permission);
        }

        private static String getMessageTop(Context context, String message) {
            return context.getString(R.string.permission_dialog_message_top) + "\n \n" + message;
        }
    }

    //DIALOG
    private void PermisionAlertDialog(final String permission, final boolean isShowSetting, String title, String message) {

        AlertDialog.Builder l_ad = new AlertDialog.Builder(this);
        // Not cancelable, so back presses and outside taps cannot dismiss it: the user must choose
        // OK or Cancel, and Cancel finishes the activity without a result.
        l_ad.setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isShowSetting == true) {
                            //Show prompt setting;
                            startApplicationManagementActivity(getPackageName());
                        } else {
                            // Retries only this permission, so the next onRequestPermissionsResult
                            // holds a single result.
                            requestPermissions(new String[]{permission}, ID_ENABLED_PERMISSION);
                        }
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Cancel button;
                        finish();
                    }
                })
                .show();
    }
}
