package epson.print.inkrpln;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import epson.common.RxAsynctask;
import epson.print.IprintApplication;
import epson.print.R;
import epson.print.ThreeButtonDialog;
import epson.print.Util.EPLog;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A retained Fragment that runs the ink replenishment server check in the background and
 * shows the invitation dialog if needed.
 *
 * If a fragment with the same tag already exists, it is reused.
 */
public class InkRplnProgressFragment extends Fragment {

	private static final String FRAGMENT_TAG = "InkDeliverySystem";

	private static final
	String DIALOG_TAG_THREE_BUTTON = "three_button_dialog";

	private static final
	String ARG_KEY_DEPENDENCY_BUILDER = "dependency_builder";

	@Retention(RetentionPolicy.SOURCE)
	@IntDef({STATUS_WAITE_THREAD_END, STATUS_WAITE_ACTIVITY_FINISH,
			 STATUS_WAITE_DIALOG_OPEN, STATUS_WAITE_DIALOG_INPUT})
	private @interface FragmentStatus {}
	/**
	 * Waiting for the background task to end.
	 */
	public static final
	int STATUS_WAITE_THREAD_END = 0;
	/**
	 * Fragment has done tasks opening dialog and are ready to finish its parent activity.
	 */
	public static final
	int STATUS_WAITE_ACTIVITY_FINISH = 1;
	/**
	 * The dialog could not be opened because the fragment was not in the foreground;
	 * it is opened on the next onResume.
	 */
	public static final
	int STATUS_WAITE_DIALOG_OPEN = 2;
	/**
	 * On opening a dialog and waiting for any users' choice.
	 */
	public static final
	int STATUS_WAITE_DIALOG_INPUT = 3;

	private static final
	String KEY_FRAGMENT_STATUS = "fragment_status";

	@FragmentStatus
	private int mFragmentStatus;

	private InkDeliverySystemTask mInkDeliverySystemTask;

	private boolean mFragmentForeground;

	private InkReplenishSystem mInkReplenishSystem;

	/**
	 * Arguments are set only on a new fragment. An existing one keeps the builder it was created
	 * with.
	 */
	public static InkRplnProgressFragment getInstance(FragmentManager fm, DependencyBuilder builder) {
		InkRplnProgressFragment dsf = (InkRplnProgressFragment) fm.findFragmentByTag(FRAGMENT_TAG);
		if (dsf == null) {
			dsf = new InkRplnProgressFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable(ARG_KEY_DEPENDENCY_BUILDER, builder);
			dsf.setArguments(bundle);
			fm.beginTransaction().add(dsf, FRAGMENT_TAG).commit();
		}
		return dsf;
	}

	/**
	 * A task to get printer information from Epson server in the background.
	 *
	 * After it ends, the invitation dialog is shown or the activity finishes.
	 */
	private class InkDeliverySystemTask extends RxAsynctask <Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// Uses the application context because the task may outlive the activity.
			Context context = IprintApplication.getInstance();
			InkReplenishSystem irs = getIPrintInkDsManager();
			try {
				// The return value is ignored, because onPostExecute reads the outcome back from
				// the repository. After an exception the data stays cleared, so no dialog is
				// shown.
				irs.tryRecordPrinterInfoFromServer(context);
			} catch (IOException | IllegalArgumentException e) {
				EPLog.e("InkDeliverySystemTask", "exception <" + e.toString() + ">");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			requestToShowDialogOrFinish();
		}

	}


	/**
	 * Returns the InkReplenishSystem instance.
	 */
	private InkReplenishSystem getIPrintInkDsManager() {
		return mInkReplenishSystem;
	}


	/**
	 * Checks if we need to display three button dialog or not and tries to display the dialog
	 * if needed.
	 */

	private void requestToShowDialogOrFinish() {
		Context context = IprintApplication.getInstance();
		InkReplenishSystem irs = getIPrintInkDsManager();

		if (irs.needsDisplayInvitationDialog(context)) {
			requestToShowDialog();
		} else {
			localFinishActivity();
		}
	}

	/**
	 * Shows the invitation dialog if the fragment is in the foreground; otherwise the dialog
	 * is deferred until onResume.
	 */
	private void requestToShowDialog() {
		FragmentActivity activity = getActivity();
		// While detached or paused, only the status is recorded, and onResume calls this method
		// again.
		if (activity == null || !mFragmentForeground) {
			mFragmentStatus = STATUS_WAITE_DIALOG_OPEN;
			return;
		}

		// Replace any dialog that is already shown.
		ThreeButtonDialog prevDialogFragment = (ThreeButtonDialog) activity.getSupportFragmentManager()
				.findFragmentByTag(DIALOG_TAG_THREE_BUTTON);
		if  (prevDialogFragment != null) {
			// Dismissing first prevents two invitation dialogs from stacking, for example after
			// recreation.
			prevDialogFragment.dismiss();
		}

		ThreeButtonDialog dialogFragment = ThreeButtonDialog.newInstance(
				R.layout.dialog_inkrpln_invitation);
		dialogFragment.show(activity.getSupportFragmentManager(), DIALOG_TAG_THREE_BUTTON);

		// onResume takes no action for this status, so the open dialog is left in place.
		mFragmentStatus = STATUS_WAITE_DIALOG_INPUT;
	}

	/**
	 * Launches a web browser to forward users to an ink replenishment site and finish its activity.
	 */
	void launchWebBrowseAndFinishActivity() {
		Context context = IprintApplication.getInstance();
		InkReplenishSystem irs = getIPrintInkDsManager();

		Uri targetUri = irs.getReadyInkUriFromSavedData(context);
	 	if (targetUri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
			startActivity(intent);
			// The activity is not finished here. onResume finishes it when the user comes back
			// from the browser.
			mFragmentStatus = STATUS_WAITE_ACTIVITY_FINISH;
		} else {
			localFinishActivity();
		}
	}

	/**
	 * Set up ServerCheck to disable.
	 * @param context context
	 */
	void setInkDsServerCheckDisable(Context context) {
		mInkReplenishSystem.setServerCheckDisabled(context);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set before the switch because requestToShowDialog only shows the dialog while
		// foreground.
		mFragmentForeground = true;
		switch (mFragmentStatus){
			case STATUS_WAITE_DIALOG_OPEN:
				requestToShowDialog();
				break;
			case STATUS_WAITE_ACTIVITY_FINISH:
				localFinishActivity();
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mFragmentForeground = false;
	}

	private void localFinishActivity() {
		// Status is set before finishing, so a later onResume or restore finishes again instead of
		// rerunning the check.
		mFragmentStatus = STATUS_WAITE_ACTIVITY_FINISH;
		Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so the running task and status survive configuration changes. onCreate is not
		// repeated then, so the task starts once.
		setRetainInstance(true);

		// A missing builder falls back to the default dependencies.
		DependencyBuilder classBuilder = (DependencyBuilder) getArguments().getSerializable(
				ARG_KEY_DEPENDENCY_BUILDER);
		if (classBuilder == null) {
			classBuilder = new DependencyBuilder();
		}
		mInkReplenishSystem = new InkReplenishSystem(classBuilder.createPrinterAdapter(),
													 classBuilder.createInkRplnRepository());

		mFragmentForeground = false;
		mFragmentStatus = getFragmentStatusFromSavedInstanceState(savedInstanceState);
		// Only a fresh start, or a restore saved before the task ended, runs the server check.
		if (mFragmentStatus == STATUS_WAITE_THREAD_END) {
			mInkDeliverySystemTask = new InkDeliverySystemTask();
			mInkDeliverySystemTask.execute();
		}
	}

	/**
	 * Unknown stored values fall back to STATUS_WAITE_THREAD_END, which reruns the check.
	 */
	private int getFragmentStatusFromSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return STATUS_WAITE_THREAD_END;
		}
		int status = savedInstanceState.getInt(KEY_FRAGMENT_STATUS, STATUS_WAITE_THREAD_END);
		switch (status) {
			case STATUS_WAITE_THREAD_END:
			case STATUS_WAITE_ACTIVITY_FINISH:
			case STATUS_WAITE_DIALOG_OPEN:
			case STATUS_WAITE_DIALOG_INPUT:
				return status;
			default:
				return STATUS_WAITE_THREAD_END;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a recreated fragment continues from the same step.
		outState.putInt(KEY_FRAGMENT_STATUS, mFragmentStatus);
	}
}
