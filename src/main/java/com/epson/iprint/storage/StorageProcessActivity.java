/*
 * Provides an abstract base for screens that work with one storage service. It reads the service
 * name from the launching intent and gets a StorageServiceClient for it. It keeps the options
 * menu, an empty-view prompt and subclass callbacks in step with the sign-in state, which is
 * re-read at onStart and onResume. Signing in opens StorageSignInActivity; signing out revokes
 * stored data and refreshes the state.
 */
package com.epson.iprint.storage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.print.R;

public abstract class StorageProcessActivity extends StorageActivity {

	public static final String EXTRA_UPLOADFILE_LIST = "Extra.Uploadfile.List";

	private static final String StorageServiceNameKey = "storage.service.name";

	public enum ProcessType {DOWNLOAD, UPLOAD}

	/**
	 * DOWNLOAD yields null; any other type gives an intent for StorageProcessUploadActivity
	 * carrying the service name extra.
	 */
	public static Intent getProcessIntent(Context context, String storageServiceName, ProcessType type) {
		if (type == ProcessType.DOWNLOAD) {
			return null;
		}

		Intent intent = new Intent(context, StorageProcessUploadActivity.class);
		setCommonExtra(intent, storageServiceName);
		return intent;
	}

	protected static void setCommonExtra(Intent intent, String storageServiceName) {
		intent.putExtra(StorageServiceNameKey, storageServiceName);
	}
	/**
	 * Set in init from the intent extra, and null if the launching intent lacked it.
	 */
	private String mServerName;

	private StorageServiceClient mStorageServiceClient;

	public enum SignInStatus {SIGNED_IN, SIGNED_OUT}

	/**
	 * Applied to whichever of the sign-in and sign-out items is shown.
	 */
	private boolean bEnableSighIn = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init runs before onStart and menu creation, which both use mStorageServiceClient.
		init();
	}

	@Override
	protected void onStart() {
		super.onStart();

		updateSignInStatus();
		// onUpdateProcessView runs only when signed in; onSignInStatus was already called for
		// either state by updateSignInStatus.
		if (mStorageServiceClient.isSignedIn(this)) {
			onUpdateProcessView();
		}

	}

	abstract void onUpdateProcessView();

	abstract void onSignInStatus(SignInStatus signInStatus);

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the sign-in screen started by onSignIn resumes this activity, so the
		// state is read again here.
		updateSignInStatus();
	}

	public StorageServiceClient getStorageClient() {
		return mStorageServiceClient;
	}

	private void onSignIn() {
		startActivity(StorageSignInActivity.getStartIntent(this, mServerName, mStorageServiceClient.getStorageServiceName(this)));
	}

	private void onSignOut() {
		mStorageServiceClient.revokeSignedInData(this);
		// Refreshes after the revoke, so the menu and views show the signed-out state.
		updateSignInStatus();
	}

	private void init() {
		final Intent intent = getIntent();
		mServerName = intent.getStringExtra(StorageServiceNameKey);
		mStorageServiceClient = StorageServiceClient.getClient(mServerName);
	}

	private void updateSignInRequest(SignInStatus signInStatus) {
		// Requires the subclass layout to contain a TextView with id android.R.id.empty.
		TextView emptyView = (TextView) findViewById(android.R.id.empty);

		if (signInStatus == SignInStatus.SIGNED_IN) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setText(getString(R.string.sign_in_request));
			emptyView.setTypeface(null, Typeface.BOLD);
			emptyView.setTextSize(18);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	public void updateSignInStatus() {
		WiFiDirectManager.setPriorityToSimpleAP(this,false);

		final SignInStatus signInStatus;

		if (mStorageServiceClient.isSignedIn(this)) {
			signInStatus = SignInStatus.SIGNED_IN;
		} else {
			signInStatus = SignInStatus.SIGNED_OUT;
		}

		// Rebuilds the menu through onCreateOptionsMenu, so it shows the item for the new state.
		invalidateOptionsMenu();
		updateSignInRequest(signInStatus);
		onSignInStatus(signInStatus);
	}

	void setSignInButtonEnabled(boolean enabled) {
		bEnableSighIn = enabled;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.menu_signin:
				onSignIn();
				return true;
			case R.id.menu_signout:
				onSignOut();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_sign_inout, menu);

		// Both items are inflated and one is removed, so only the remaining item gets the enabled
		// flag.
		if (mStorageServiceClient.isSignedIn(this)) {
			menu.removeItem(R.id.menu_signin);
			MenuItem menuSignOut = menu.findItem(R.id.menu_signout);
			menuSignOut.setEnabled(bEnableSighIn);

		} else {
			menu.removeItem(R.id.menu_signout);
			MenuItem menuSignIn = menu.findItem(R.id.menu_signin);
			menuSignIn.setEnabled(bEnableSighIn);
		}

		return super.onCreateOptionsMenu(menu);

	}
}
