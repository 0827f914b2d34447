package epson.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import epson.print.R;

/**
 * Shows the license text and remembers whether the user has agreed to it.
 */
public class LicenseDialog {
	/**
	 * Preference key; true once the user has agreed, after which check() skips the dialog.
	 */
	static final String licenseScreenShownPref = "licenseScreenShown";		
	private static String enter="\n";	
	boolean mAgree;
	
	SharedPreferences mPrefs;	
	
	LicenseAction mAction;
	
	/**
	 * Stores the agreement and notifies the action.
	 */
	private void onAgree() {
		mAgree = true;
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(licenseScreenShownPref, true);
		// commit() writes synchronously, so the agreement is stored before agreeAction runs.
		editor.commit();	
		mAction.agreeAction();
	}
	
	/**
	 * Notifies the action of disagreement if the dialog closed without agreement.
	 */
	private void onDismiss() {
		if (!mAgree) {			
			mAction.disagreeAction();
		}
	}
	
	
	/**
	 * Show dialog.
	 *
	 * @param context     Application context
	 * @param action      action notified of the user's choice
	 * @param infoLisense true to only show the license without asking for agreement
	 */
	private void showDialog(Context context, LicenseAction action, boolean infoLisense) {
		mAction = action;
		if (!infoLisense) {			
			mAgree = false;
			// mPrefs is only set in this branch, so the info-only dialog must never reach
			// onAgree().
			mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean licenseScreenShown = mPrefs.getBoolean(licenseScreenShownPref, false);
			if (!licenseScreenShown) {
				// Stored printer info is cleared each time the dialog is due, until an agreement
				// is stored.
				ExternalFileUtils.getInstance(context).clearRemotePrintersInfo();
				ExternalFileUtils.getInstance(context).clearIpPrintersInfo();
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setIcon(R.drawable.ic_action_warning)
						.setTitle(R.string.str_license)
						.setMessage(getLicenseText(context,infoLisense))
						.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Agreement must be recorded before dismiss(); otherwise the
								// dismiss listener sees mAgree false and reports disagreement.
								onAgree();
								dialog.dismiss();
								
							}
						})
						.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
							}
						}).show();
	
				// Fires on every close, including Cancel and Back, so any close without OK counts
				// as disagreement.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
					  LicenseDialog.this.onDismiss();						
					}
				});
			}else{
				// Already agreed: agreeAction runs at once with no dialog.
				onAgree();
			}
		} else{
			new AlertDialog.Builder(context)
			.setIcon(R.drawable.ic_action_warning)
			.setTitle(R.string.str_license)
			.setMessage(getLicenseText(context,infoLisense))				
			.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only OK closes this dialog, and it never stores or reads the agreement.
					if(mAction!=null)
						mAction.agreeAction();
					dialog.dismiss();
					
				}
			})
			.setCancelable(false)
			.show();
		}
	}
	
	/**
	 * Gets the license text.
	 *
	 * @param context     Application context
	 * @param infoLisense unused
	 * @return the license text
	 */
	String getLicenseText(Context context, boolean infoLisense){
		return Utils.getAssetsFileContents(context, "License.txt");
		
	}
	
	/**
	 * Asks for agreement unless the user has already agreed.
	 *
	 * @param context Application context
	 * @param action  action notified of the user's choice
	 */
	public static void check(Context context, LicenseAction action) {
		LicenseDialog license_dialog = new LicenseDialog();
		license_dialog.showDialog(context, action, false);
	}	

	/**
	 * Only shows the license text.
	 *
	 * @param context Application context
	 * @param action  action notified when the dialog is closed
	 */
	public static void show(Context context, LicenseAction action) {
		LicenseDialog license_dialog = new LicenseDialog();
		license_dialog.showDialog(context, action, true);
	}
}
