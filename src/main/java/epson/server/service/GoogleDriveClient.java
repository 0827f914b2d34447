/*
 * Signs the user in to Google Drive by checking Google Play Services, asking for the GET_ACCOUNTS
 * runtime permission on Android M and later, opening the account picker when no account is stored,
 * and fetching an OAuth token on a background thread. Each branch ends in onFinish with RESULT_OK
 * or RESULT_CANCELED, which the launching activity receives. Interactive steps return through
 * onActivityResult and are routed by the REQUEST_ constants. The static methods share two pieces
 * of state: a cached Drive service in mService and the chosen account name in the secure store.
 * loginGoogleDrive and logoutGoogleDrive reset that state.
 */
package epson.server.service;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.epson.iprint.storage.StorageSecureStore;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import epson.print.ActivityRequestPermission;
import epson.print.Util.EPLog;

import java.io.IOException;

public class GoogleDriveClient extends Activity {
    private static final String TAG = "GoogleDriveClient";
    /**
     * Request codes that onActivityResult uses to tell which interactive step has returned.
     */
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 0;
    static final int REQUEST_AUTHORIZATION = 1;
    static final int REQUEST_ACCOUNT_PICKER = 2;
    static final int REQUEST_RUNTIMEPERMMISSION = 3;

    /**
     * Drive client shared by this activity and the static helpers. It stays null until
     * getDriveService builds it, and loginGoogleDrive and logoutGoogleDrive set it back to null.
     */
    private static Drive mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this check fails, an error dialog is already showing, and the flow continues in
        // onActivityResult or in the dialog's cancel listener.
        if (checkGooglePlayServicesAvailable()) {
            // Google Play Services are available.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                if (ActivityRequestPermission.checkPermission(this,
                        new String[]{Manifest.permission.GET_ACCOUNTS})) {

                    haveGooglePlayServices();
                } else {
                    String[] permissions = new String[]{Manifest.permission.GET_ACCOUNTS};
                    // ActivityRequestPermission answers under REQUEST_RUNTIMEPERMMISSION with
                    // RESULT_OK only if the permission was granted.
                    ActivityRequestPermission.requestPermission(this, permissions, REQUEST_RUNTIMEPERMMISSION);
                }
            } else {
                haveGooglePlayServices();
            }
        }
    }

    /**
     * isLoginGoogleDrive also clears the stored account when no device accounts are visible, so
     * the picker opens in that case too.
     */
    private void haveGooglePlayServices() {
        // check if there is already an account selected
        if (!isLoginGoogleDrive(this)) {
            // ask user to choose account
            chooseAccount();
        } else {
            initServiceAndToken();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                EPLog.d(TAG, "REQUEST_GOOGLE_PLAY_SERVICES");
                // The dialog's resultCode is not used; availability is queried again to decide.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
                        == ConnectionResult.SUCCESS) {
                    EPLog.d(TAG, "GOOGLE_PLAY_SERVICES enabled.");
                    haveGooglePlayServices();
                } else {
                    EPLog.w(TAG, "GOOGLE_PLAY_SERVICES disabled.");
                    onFinish(RESULT_CANCELED);
                }
                break;
            case REQUEST_AUTHORIZATION:
                EPLog.d(TAG, "REQUEST_AUTHORIZATION");
                if (resultCode == Activity.RESULT_OK) {
                    EPLog.d(TAG, "REQUEST_AUTHORIZATION RESULT_OK");
                    initServiceAndToken();
                } else {
                    EPLog.w(TAG, "AUTHORIZATION fail. delete selectedAccountName");
                    // The stored account is dropped before the picker reopens, so the user can
                    // choose a different account.
                    logoutGoogleDrive(this);
                    chooseAccount();
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                EPLog.d(TAG, "REQUEST_ACCOUNT_PICKER");
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    EPLog.d(TAG, "REQUEST_ACCOUNT_PICKER RESULT_OK");

                    String accountName = data.getExtras().getString(
                            AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // The name must be stored first, because initServiceAndToken reads the
                        // account back from the secure store rather than taking it as an argument.
                        setSelectedAccountName(this, accountName);
                        initServiceAndToken();
                    } else {
                        EPLog.w(TAG, "ACCOUNT_PICKER canceled.");
                        onFinish(RESULT_CANCELED);
                    }
                }
                else {
                    EPLog.w(TAG, "ACCOUNT_PICKER canceled.");
                    onFinish(RESULT_CANCELED);
                }
                break;
            case REQUEST_RUNTIMEPERMMISSION:
                if(resultCode != RESULT_OK) {
                    onFinish(RESULT_CANCELED);
                } else {
                    haveGooglePlayServices();
                }
                break;
        }
    }

    private void onFinish(int result) {
        EPLog.i(TAG, "onFinish() result=" + result);
        setResult(result);
        finish();
    }

    /**
     * Only user-recoverable status codes return false. Success and non-recoverable codes both
     * return true, so the flow goes on in both cases.
     */
    private boolean checkGooglePlayServicesAvailable(){
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        }
        return true;
    }

    private void showGooglePlayServicesAvailabilityErrorDialog(
            final int connectionStatusCode) {
        // The dialog is built and shown on the UI thread. If it is canceled, the activity finishes
        // as canceled; otherwise its outcome returns under REQUEST_GOOGLE_PLAY_SERVICES.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        EPLog.w(TAG, "GOOGLE_PLAY_SERVICES canceled.");
                        onFinish(RESULT_CANCELED);
                    }
                };
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        connectionStatusCode,
                        GoogleDriveClient.this,
                        REQUEST_GOOGLE_PLAY_SERVICES,
                        cancelListener);
                dialog.show();
            }
        });
    }

    /**
     * Builds the application name sent with Drive requests as "label/versionName", for example
     * label "App" and version "1.2" give "App/1.2". If package info cannot be found, the package
     * name is used instead.
     */
    private static String getAppName(Context context) {

        String name = context.getPackageName();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            String appName = (String) packageInfo.applicationInfo.loadLabel(
                    context.getPackageManager());
            String version = packageInfo.versionName;
            name = appName + "/" + version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        EPLog.i(TAG, "GoogleDriveClient appName = " + name);
        return name;
    }

    /**
     * Each call makes a new credential with no account selected. It asks for read-only Drive
     * access plus access to files the app itself opens or creates.
     */
    private static GoogleAccountCredential initGoogleAccountCredential(Context context) {

        return GoogleAccountCredential.usingOAuth2(
                context,
                "https://www.googleapis.com/auth/drive.readonly",
                "https://www.googleapis.com/auth/drive.file"
        );
    }

    /**
     * The service is built once and reused until mService is cleared. Its credential becomes the
     * request initializer, and getToken later reads it back from there.
     */
    private static Drive getDriveService(Context context){
        if(null== mService) {
            EPLog.d(TAG, "getDriveService()");

            GoogleAccountCredential credential = initGoogleAccountCredential(context);

            mService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                    .setApplicationName(getAppName(context))
                    .build();
        }
        return mService;
    }

    /**
     * Sets the account on the service's shared credential, so later Drive requests run as that
     * account, and then blocks while the token is fetched. Callers in this class do not use the
     * returned token; they only check whether the call throws. A missing credential or account
     * name raises IllegalStateException.
     */
    private static String getToken(Drive service, String accountName) throws IOException, GoogleAuthException {
        EPLog.d(TAG, "getToken()");
        GoogleAccountCredential credential =
                (GoogleAccountCredential) service.getRequestFactory().getInitializer();
        if (credential == null || accountName == null) {
            throw new IllegalStateException();
        }
        credential.setSelectedAccountName(accountName);
        return credential.getToken();
    }

    private void chooseAccount() {
        // use GoogleAccountCredential to show standard account picker dialog
        startActivityForResult(initGoogleAccountCredential(this).newChooseAccountIntent(),
                REQUEST_ACCOUNT_PICKER);
    }

    /**
     * The token fetch runs in doInBackground. Any exception is returned instead of thrown, so that
     * onPostExecute, on the UI thread, can choose the next step.
     */
    private void initServiceAndToken() {
        final Drive service = getDriveService(this);
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    getToken(service, getSelectedAccountName(GoogleDriveClient.this));
                    return null;
                } catch (Exception e) {
                    EPLog.e(TAG, "Failed to get token");
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                if (e != null) {
                    // Consent the user can still give opens as a system screen, and its answer
                    // comes back under REQUEST_AUTHORIZATION.
                    if (e instanceof UserRecoverableAuthException) {
                        Intent intent = ((UserRecoverableAuthException) e).getIntent();
                        startActivityForResult(intent,
                                REQUEST_AUTHORIZATION);
                    } else {
                        e.printStackTrace();
                        // This covers every other failure, including IllegalStateException when no
                        // account name is stored.
                        onFinish(RESULT_CANCELED);
                    }
                }
                else {
                    onFinish(RESULT_OK);
                }

            }
        }.execute(new Void[0]);
    }

    /**
     * The shared secure store is initialised before every access. Null means no account has been
     * chosen.
     */
    private static String getSelectedAccountName(Context context) {
        StorageSecureStore.initSharedSecureStore(context);
        return StorageSecureStore.getSharedSecureStore().fetch("FolderViewer.GOOGLE_USERNAME");
    }

    /**
     * Replaces any name already stored under the same key.
     */
    private static boolean setSelectedAccountName(Context context, String googleUserName) {
        StorageSecureStore.initSharedSecureStore(context);
        return StorageSecureStore.getSharedSecureStore().put("FolderViewer.GOOGLE_USERNAME", googleUserName, StorageSecureStore.EXEC_MODE.OVERWRITE_IF_EXIST);
    }

    private static void deleteSelectedAccountName(Context context) {
        StorageSecureStore.initSharedSecureStore(context);
        StorageSecureStore.getSharedSecureStore().revoke("FolderViewer.GOOGLE_USERNAME");
    }

    /**
     * The caller receives this activity's result under requestCode. The cached service is cleared
     * first, so the next getDriveService call builds it again with a fresh credential.
     */
    public synchronized static void loginGoogleDrive(Activity activity, int requestCode) {
        EPLog.i(TAG, "loginGoogleDriveService called");

        // Clear old references.
        mService = null;

        Intent intent = new Intent(activity, GoogleDriveClient.class);
        intent.setAction(Intent.ACTION_VIEW);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns null before the first sign-in and after logout or a new login clears the cache.
     */
    public static Drive getService() {
        return mService;
    }

    /**
     * Has a side effect: when no device accounts are visible, the stored account is removed before
     * false is returned.
     */
    public static boolean isLoginGoogleDrive(Context context) {
        if(!canAccessAccountInfo(context)) {
            logoutGoogleDrive(context);
            return false;
        }
        else {
            return (null != getSelectedAccountName(context));
        }
    }

    public static void logoutGoogleDrive(Context context) {
        deleteSelectedAccountName(context);

        // Clear old references.
        mService = null;
    }

    /**
     * Validates the stored account synchronously on the calling thread and returns true only when
     * a token is obtained. A missing permission and an empty account list are both turned into
     * GoogleAuthException so they take the logout path. UserRecoverableAuthException is a
     * GoogleAuthException and lands there as well. An IOException keeps the stored account. Any
     * other exception, such as IllegalStateException for a missing name, logs out.
     */
    public static boolean reloginGoogleDrive(Context context) {
        EPLog.i(TAG, "reloginGoogleDrive called");
        Drive service = getDriveService(context);
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!ActivityRequestPermission.checkPermission(context,
                        new String[]{Manifest.permission.GET_ACCOUNTS})) {
                    throw new GoogleAuthException();
                }
            }

            if(!canAccessAccountInfo(context)) {
                throw new GoogleAuthException();
            }

            getToken(service, getSelectedAccountName(context));

            result = true;
        } catch (GoogleAuthException e) {
            EPLog.e(TAG, "GoogleAuthException in reloginGoogleDrive");
            logoutGoogleDrive(context);
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            logoutGoogleDrive(context);
            result = false;
        }

        return result;
    }

    /**
     * Returns true for an HTTP 401 response or a GoogleAuthIOException, and false for every other
     * exception.
     */
    public static boolean isNeedRelogin(Exception e) {
        if ((e instanceof HttpResponseException)) {
            if(((HttpResponseException)e).getStatusCode() == 401) {
                EPLog.e(TAG, "Error 401 in isNeedRelogin");
                return true;
            }
        }
        else if(e instanceof GoogleAuthIOException) {
            EPLog.e(TAG, "GoogleAuthIOException in isNeedRelogin");
            return true;
        }
        return false;
    }

    /**
     * A null or empty account list counts as no access. It also comes back empty when the app is
     * not allowed to see any account.
     */
    static boolean canAccessAccountInfo(Context context) {
        // Check the number of accounts.
        AccountManager mgr = AccountManager.get(context);
        Account[] list = mgr.getAccounts();

        boolean canAccessAccoutInfo = true;
        if(null == list || 0 == list.length) {
            canAccessAccoutInfo = false;
        }

        return canAccessAccoutInfo;
    }
}
