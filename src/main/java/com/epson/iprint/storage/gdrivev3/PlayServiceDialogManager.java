/*
 * Checks whether Google Play services is available. When the user can fix the problem, it shows
 * Google's error dialog and keeps a reference so the dialog can be dismissed later. The public
 * check takes the activity and request code from an ActivityWrapper. The notifier is told when the
 * user cancels that dialog, or when the problem is not one the user can fix.
 */
package com.epson.iprint.storage.gdrivev3;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServiceDialogManager {
	public interface SingInCancelNotifier {

		void playServiceInstallCancel();
	}

	private Dialog mGooglePlayServiceDialog;
		/**
		 * Returns true only when a dialog is shown. An error the user cannot fix notifies the
		 * listener at once and still returns false.
		 */
		private boolean checkPlayService(Activity activity, int requestCode, final SingInCancelNotifier userActionListener) {

		// Dismissing a dialog left over from an earlier check stops repeated checks from stacking
		// dialogs.
		if (mGooglePlayServiceDialog != null && mGooglePlayServiceDialog.isShowing()) {
			mGooglePlayServiceDialog.dismiss();
		}
		//Google play serviceの最新チェック
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			int result = googleAPI.isGooglePlayServicesAvailable(activity);
			if (result != ConnectionResult.SUCCESS) {//Play Service無しなら
				if (googleAPI.isUserResolvableError(result)) {
					mGooglePlayServiceDialog =
							googleAPI.getErrorDialog(activity, result, requestCode,
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											userActionListener.playServiceInstallCancel();
										}
									});
							mGooglePlayServiceDialog.show();
							return true;
						} else {
					//ここに来たらとにかく、正式に終了
					userActionListener.playServiceInstallCancel();
				}


			}

			return false;
	}
	public boolean checkPlayService(ActivityWrapper activityW, final SingInCancelNotifier recv) {

		return checkPlayService(activityW.getActivity(), activityW.getPlayServiceRequestCode(), recv);
	}

	public void onActivityPaused() {
		if (mGooglePlayServiceDialog != null && mGooglePlayServiceDialog.isShowing()) {
			mGooglePlayServiceDialog.dismiss();
		}
	}
}
