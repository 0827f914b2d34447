/*
 * Runs Dropbox sign-in through one static DropboxAPI instance that all methods share. loginDropbox
 * clears that instance and launches this activity, which builds a session (from stored tokens if
 * both exist), starts authentication when the session isn't linked, and finishes at once.
 * Afterwards, authSuccessful completes the handshake and saves the token pair in the secure store.
 * isLoginDropbox checks only the stored tokens, reloginDropbox rebuilds and checks the link, and
 * logoutDropbox revokes stored values and drops the instance.
 */
package epson.server.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.epson.iprint.storage.StorageSecureStore;

import epson.print.Util.EPLog;

public final class DropboxClient extends Activity {
	
	private static final String TAG = "DropboxClient";
	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	
	/**
	 * Shared by the activity and the static helpers; null means no session has been built yet, and
	 * the next getDropboxService call builds one.
	 */
	private static DropboxAPI<AndroidAuthSession> mApi = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		try {
			AndroidAuthSession session = getDropboxService(this).getSession();
			if (!session.isLinked()) {
				session.startAuthentication(this);
			}
			// RESULT_OK only means authentication was started or was not needed; whether it
			// succeeded is learned later from authSuccessful.
			onFinish(Activity.RESULT_OK);
		} catch (Exception e) {
			onFinish(Activity.RESULT_CANCELED);
		}
	}

	// ログイン完了チェック
	public static boolean authSuccessful() {

		boolean sts = false;

		try {
			// If no service was built yet, this null access throws, the catch logs it and false is
			// returned.
			AndroidAuthSession session = mApi.getSession();
			
			// Check if we've authenticated successfully
			if (session.authenticationSuccessful()) {
				EPLog.i(TAG, "authenticationSuccessful()");

				// Mandatory call to complete the auth
	            session.finishAuthentication();

	            // Get DropBox access token
	            TokenPair tokens = session.getAccessTokenPair();

	            // Relies on getKeys having initialised the shared store while buildSession ran.
	            storeKeys(tokens.key, tokens.secret);
	            sts = true;
			}

		} catch (Exception e) {
			Log.e(TAG, "Error authenticating", e);
		}
		
		return sts;
	}
	
	private void onFinish(int result) {
		EPLog.i(TAG, "onFinish() result=" + result);
		setResult(result);
		finish();
	}
	

	// リンク済みのセッションがなければ、セッションを作り直す
	private static DropboxAPI<AndroidAuthSession> getDropboxService(Context context) {

		// Reuses the current session only while it is linked: a null mApi or an unlinked session
		// both lead to a fresh build.
		AndroidAuthSession session = (mApi == null) ? null : mApi.getSession();
		
		boolean build_session = (session != null) ? (!session.isLinked()) : true;
		
		if (build_session) {
			EPLog.d(TAG, "getDropboxService()");
			session = buildSession(context);
			mApi = new DropboxAPI<AndroidAuthSession>(session);
		}
		
		return mApi;

	}
	
	// ログイン開始
	public synchronized static void loginDropbox(Activity activityCall, int requestCode) {
		EPLog.i(TAG, "loginDropboxService called");
		
		// Dropping the instance makes onCreate build a new session instead of reusing a stale one.
		mApi = null;
		
		Intent intent = new Intent(activityCall, DropboxClient.class);
		intent.setAction(Intent.ACTION_VIEW);
		
		activityCall.startActivityForResult(intent, requestCode);
	}

	public static DropboxAPI<AndroidAuthSession> getService() {
		return mApi;
	}

	
	// ログインの有無を取得
	public static boolean isLoginDropbox(Context context) {
		return getKeys(context) != null;
	}
	
	// ログアウト
	public synchronized static void logoutDropbox(Context context) {
		try {
			clearKeys(context);
			// If mApi is already null this throws after the keys are cleared; the exception is
			// swallowed and finally still resets mApi.
			mApi.getSession().unlink();
		} catch (Exception e) {
			// 例外を仕方無しに飲む
		} finally {
			mApi = null;
		}
	}

	//Dropbox クライアントが取得済定数のチェックをします。
	public static boolean reloginDropbox(Context context) {
		EPLog.i(TAG, "reloginDropbox called");
		boolean is_login_relogin = true;
		
		DropboxAPI<AndroidAuthSession> dbApi = getDropboxService(context);
		// The session was rebuilt from stored tokens if needed; if even that one isn't linked,
		// stored values are cleared and false is returned.
		if (!dbApi.getSession().isLinked()) {
			logoutDropbox(context);
			is_login_relogin = false;
		}
		
		return is_login_relogin;
	}

	
	// 事前取得した定数の取得
	private static String[] getKeys(Context context) {
		String key    = null;
		String secret = null;
		
		StorageSecureStore.initSharedSecureStore(context);
		StorageSecureStore store = StorageSecureStore.getSharedSecureStore();
		key    = store.fetch("FolderViewer.DROPBOX_ACCESS_KEY");
		secret = store.fetch("FolderViewer.DROPBOX_ACCESS_SECRET");

		// Both values are required; if only one exists the result is null, which isLoginDropbox
		// treats as logged out.
		if (key != null && secret != null) {
			String[] ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
			return ret;
		} else {
			return null;
		}
	}
	
	// 事前取得した定数の保存
	private static void storeKeys(String key, String secret) {
		
		StorageSecureStore store = StorageSecureStore.getSharedSecureStore();
		store.put("FolderViewer.DROPBOX_ACCESS_KEY", key, StorageSecureStore.EXEC_MODE.OVERWRITE_IF_EXIST);
		store.put("FolderViewer.DROPBOX_ACCESS_SECRET", secret, StorageSecureStore.EXEC_MODE.OVERWRITE_IF_EXIST);
	}
	
	private static void clearKeys(Context context) {
		
		StorageSecureStore.initSharedSecureStore(context);
		StorageSecureStore store = StorageSecureStore.getSharedSecureStore();
		store.revoke("FolderViewer.DROPBOX_ACCESS_KEY");
		store.revoke("FolderViewer.DROPBOX_ACCESS_SECRET");
		store.revoke("FolderViewer.ROPBOX_PASSWORD");
		store.revoke("FolderViewer.DROPBOX_USERNAME");
	}

	
	
	
	// ログインの経路作成
	private static AndroidAuthSession buildSession(Context context) {
		AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
	    AndroidAuthSession session;

		String[] stored = getKeys(context);
		
	    // With stored tokens the session starts already authorised; without them it needs
	    // startAuthentication.
	    if (stored != null) {
	        AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
	        session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
	    } else {
	        session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
	    }
	    return session;
	}
}
