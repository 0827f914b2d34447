/*
 * Builds a confirmation dialog that asks whether to send usage information and reports the choice
 * to a LicenseAction. The positive button marks agreement and calls agreeAction. The negative
 * button, and any dismissal without agreement, call disagreeAction, based on the mAgree flag the
 * button handlers set before dismissing. When the default locale's language is Japanese, a
 * localized cancel label and message asset are used.
 */
package epson.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import epson.print.R;

import java.util.Locale;

public class LicenseDialog4Logger {



	/**
	 * Set by the positive button before dismissing, so the dismiss listener can tell agreement
	 * apart from any other kind of close.
	 */
	boolean mAgree;


	LicenseAction mAction;

	private void onAgree() {
		mAgree = true;
		mAction.agreeAction();
	}

	private void onDisagree() {
		mAgree = false;
		mAction.disagreeAction();
	}

	private void onDismiss() {
		if (!mAgree) {
			mAction.disagreeAction();
		}
	}
	
	/**
	 * Clears the agreement flag, so a later dismiss reports disagreement.
	 */
	public void trunOff() {
		mAgree = false;
	}

	/**
	 * Returns the dialog without showing it, so callers such as check must call show.
	 */
	public AlertDialog createDialog(Context context, LicenseAction action) {
		mAction = action;
		AlertDialog dialog = null;
		mAgree = false;
		String contents = null;
		String ok = "OK";
		String cannel = "Cancel";

		String langueage = Locale.getDefault().getLanguage();
		if (Locale.JAPANESE.getLanguage().equalsIgnoreCase(langueage)) {
			cannel = "キャンセル";
			contents = Utils.getAssetsFileContents(context, "SendusageinformationComfirm_jp.txt");
		} else {
			contents = Utils.getAssetsFileContents(context, "SendusageinformationComfirm.txt");
		}
		dialog = new AlertDialog.Builder(context)
				.setIcon(R.drawable.ic_action_warning)
				.setTitle(R.string.str_sendusageinformation_comfirm_titile)
				.setMessage(contents)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onAgree();
						dialog.dismiss();

					}
				})
				.setNegativeButton(cannel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDisagree();
						dialog.dismiss();

					}
				}).create();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				LicenseDialog4Logger.this.onDismiss();				
			}
		});
		return dialog;
	}
	
	public static void check(Context context, LicenseAction action) {
		LicenseDialog4Logger license_dialog = new LicenseDialog4Logger();
		AlertDialog ad = license_dialog.createDialog(context, action);
		ad.show();
	}
}
