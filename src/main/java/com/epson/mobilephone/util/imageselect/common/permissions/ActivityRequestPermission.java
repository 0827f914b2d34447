/*
 * Asks for a set of runtime permissions and reports the outcome to the caller as a result code.
 * The requestPermission builders put four parallel lists in the intent. onCreate zips them into
 * mPermissionMap keyed by permission and issues the request. onRequestPermissionsResult counts
 * grants and opens a dialog for each denied permission, which either asks for that permission
 * again or sends the user to the app settings page. The result is RESULT_OK when every permission
 * in a result is granted, RESULT_APP_SETTINGS or RESULT_APP_CANCEL from the dialog buttons, or no
 * result set when the request returns empty. getTitle, getMessage and getMessagePromptSetting
 * build dialog texts that callers can pass to the builders.
 */
package com.epson.mobilephone.util.imageselect.common.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.epson.mobilephone.util.imageselect.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ActivityRequestPermission extends Activity {

    private static final String TAG = "ActivityRequestPermission";
    private static final String KEY_PERMISSIONS = "KEY_PERMISSIONS";
    private static final String KEY_TITLES = "KEY_TITLES";
    private static final String KEY_MESSAGES = "KEY_MESSAGES";
    private static final String KEY_MESSAGE_SETTINGS = "KEY_MESSAGE_SETTINGS";

    public static final int REQEST_WRITE_PERMISSION = 0x08002;

    public static final int RESULT_RUNTIMEPERMMISSION = 0x08001;
    /**
     * Set by the dialog's OK button when it leads to settings, and by its cancel button.
     */
    public static final int RESULT_APP_SETTINGS = 0x08003;
    public static final int RESULT_APP_CANCEL = 0x08004;
    /**
     * Request code for every permission request here, including single-permission re-requests from
     * the dialog, so all answers land in the same branch.
     */
    private static final int ID_ENABLED_PERMISSION = 0x00001;

    /**
     * Maps a permission name to [title, message, settings message], read by index 0, 1 and 2 in
     * PermissionAlertDialog.
     */
    private HashMap<String, ArrayList<String>> mPermissionMap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        if (intent != null) {
            // The four lists are read at the same index, so titles, messages and settings messages
            // must each be at least as long as the permission list. A repeated permission keeps
            // only its last texts.
            ArrayList<String> listPermissions = intent.getExtras().getStringArrayList(KEY_PERMISSIONS);
            ArrayList<String> listTitles = intent.getExtras().getStringArrayList(KEY_TITLES);
            ArrayList<String> listMessages = intent.getExtras().getStringArrayList(KEY_MESSAGES);
            ArrayList<String> listMessageSettings = intent.getExtras().getStringArrayList(KEY_MESSAGE_SETTINGS);

            mPermissionMap = new HashMap<>();
            for (int nLoop = 0; nLoop < listPermissions.size(); nLoop++) {
                ArrayList<String> list = new ArrayList<>();
                String key = listPermissions.get(nLoop);
                list.add(listTitles.get(nLoop));
                list.add(listMessages.get(nLoop));
                list.add(listMessageSettings.get(nLoop));
                mPermissionMap.put(key, list);
            }
            String[] permissionsArray = intent.getExtras().getStringArrayList(KEY_PERMISSIONS).toArray(new String[]{});
            // The system answers through onRequestPermissionsResult with the same code.
            requestPermissions(permissionsArray, ID_ENABLED_PERMISSION);
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case ID_ENABLED_PERMISSION:
                // Entries in the result that are not in the requested list are ignored, so every
                // dialog below has a map entry to read.
                ArrayList<String> requestPermissions = getIntent().getExtras().getStringArrayList(KEY_PERMISSIONS);
                int nGrantedCount = 0;

                for (int nLoop = 0; nLoop < permissions.length; nLoop++) {
                    if (requestPermissions.contains(permissions[nLoop])) {
                        // Each denied permission opens its own dialog, so several denials in one
                        // result show several dialogs at once.
                        if (grantResults[nLoop] == PackageManager.PERMISSION_GRANTED) {
                            nGrantedCount++;
                        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[nLoop])) {
                            // ”stop displaying”がチェックされた状態で拒否ボタンが押下された

                            // アプリケーション設定を促すダイアログを表示する
                            PermissionAlertDialog(permissions[nLoop], true);
                        } else {
                            // 拒否ボタン押下
                            // 許可/拒否を選択させるダイアログを再度表示する
                            PermissionAlertDialog(permissions[nLoop], false);
                        }
                    }
                }

                // The count is compared with the permissions in this result. A one-permission
                // re-request from the dialog therefore finishes with RESULT_OK once that
                // permission is granted. Otherwise the screen stays open behind the dialogs. An
                // empty result means the request was interrupted, so it finishes without a result.
                if (permissions.length == 0) {
                    finish();
                } else if (nGrantedCount == permissions.length) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * Returns false at the first permission not granted. An empty array returns true.
     */
    public static boolean checkPermission(Context c, final String[] permissions) {
        for (String permission : permissions) {
            if (c.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each array index i describes permission i, and the arrays are stored as lists in the same
     * order. The caller must start the intent for a result to receive the result codes.
     */
    public static Intent requestPermission(Activity activity,
                                           String[] permissions, String[] titles, String[] messages, String[] messageSetting) {
        Intent intent = new Intent(activity, ActivityRequestPermission.class);
        intent.putExtra(KEY_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)));
        intent.putExtra(KEY_TITLES, new ArrayList<>(Arrays.asList(titles)));
        intent.putExtra(KEY_MESSAGES, new ArrayList<>(Arrays.asList(messages)));
        intent.putExtra(KEY_MESSAGE_SETTINGS, new ArrayList<>(Arrays.asList(messageSetting)));

        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Same as the Activity variant, but the intent's context comes from fragment.getActivity(), so
     * the fragment must be attached.
     */
    public static Intent requestPermission(Fragment fragment,
                                           String[] permissions, String[] titles, String[] messages, String[] messageSetting) {
        Intent intent = new Intent(fragment.getActivity(), ActivityRequestPermission.class);
        intent.putExtra(KEY_PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)));
        intent.putExtra(KEY_TITLES, new ArrayList<>(Arrays.asList(titles)));
        intent.putExtra(KEY_MESSAGES, new ArrayList<>(Arrays.asList(messages)));
        intent.putExtra(KEY_MESSAGE_SETTINGS, new ArrayList<>(Arrays.asList(messageSetting)));

        return intent;
    }

    /**
     * Opens the system app details page for the package through a "package:" URI.
     */
    private void startApplicationManagementActivity(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
    }

    /**
     * The dialog cannot be dismissed without a button, so it always ends in finishing, setting a
     * result, or a new request. isShowSetting chooses the settings text at index 2 over the normal
     * message at index 1.
     */
    private void PermissionAlertDialog(String permission, boolean isShowSetting) {
        String title = mPermissionMap.get(permission).get(0);
        String message = mPermissionMap.get(permission).get(1);

        String showMessage;
        if (isShowSetting) {
            showMessage = mPermissionMap.get(permission).get(2);
        } else {
            showMessage = message;
        }

        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(showMessage)
                .setPositiveButton(getString(R.string.str_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The result is set before finish so the caller gets
                                // RESULT_APP_SETTINGS while the user is on the settings page. The
                                // other branch asks for only this permission, so the next result
                                // has one entry.
                                if (isShowSetting) {
                                    setResult(RESULT_APP_SETTINGS);
                                    // アプリケーション設定画面へ移動する
                                    startApplicationManagementActivity(getPackageName());
                                    finish();
                                } else {
                                    // パーミッションの許可を求めるダイアログを再表示する
                                    requestPermissions(
                                            new String[]{permission},
                                            ID_ENABLED_PERMISSION);
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.str_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Finishes with RESULT_APP_CANCEL even if other permissions in the
                                // same request were granted.
                                setResult(RESULT_APP_CANCEL);
                                finish();
                            }
                        })
                .show();
    }

    /**
     * Texts that callers pass to requestPermission as the titles and messages for the storage
     * permission.
     */
    public static String getTitle(Context context) {
        return context.getString(R.string.permission_dialog_title);
    }

    public static String getMessage(Context context) {
        return concatMessage(context, true);
    }

    public static String getMessagePromptSetting(Context context) {
        return concatMessage(context, false);
    }

    /**
     * Builds the top text, a blank line, the storage text, another blank line, then either the
     * bottom text for getMessage or, for getMessagePromptSetting, the settings prompt formatted
     * with the storage function name.
     */
    private static String concatMessage(Context context, boolean showBottomMessage) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.permission_dialog_message_top));
        sb.append("\n\n");
        sb.append(context.getString(R.string.permission_dialog_message_storage));
        sb.append("\n\n");
        if (showBottomMessage) {
            sb.append(context.getString(R.string.permission_dialog_message_bottom));
        } else {
            sb.append(context.getString(R.string.permission_dialog_message_prompt_setting,
                    context.getString(R.string.permission_function_storage)));
        }
        return sb.toString();
    }
}
