/*
 * Runs the ink replenishment jump flow for its host activity and has no UI of its own. A
 * background task refreshes server data and obtains a URL; the fragment then opens the browser on
 * that URL or shows an error dialog. mFragmentStatus records which step is pending, so a step that
 * arrives while the fragment is paused or detached is stored and replayed from onResume. The state
 * and the pending URL go into the saved instance state, and the instance is retained across
 * configuration changes. Returning from the browser finishes the host activity.
 */
package epson.print.inkrpln;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import epson.common.LocalAlertDialogFragment;
import epson.common.RxAsynctask;
import epson.common.helper.ExtrasCompat;
import epson.print.IprintApplication;
import epson.print.R;

/**
 * Fragment to start URL jump process (start browser and display dialog)
 * for Ink replenishment system page.
 */
public class JumpUrlFragment extends Fragment {

    private static final String PARAM_KEY_DEPENDENCY_CREATOR = "dependency_creator";

    /**
     * Used both to add this fragment and to look it up, so getInstance reuses an attached copy
     * instead of adding a second one.
     */
    private static final String FRAGMENT_TAG = "tag-fragment";
    private static final String DIALOG_TAG = "error-dialog";
    private static final int REQUEST_CODE_BROWSE = 1;
    private static final String KEY_RESULT_URL = "result_url";
    private static final String KEY_FRAGMENT_STATE = "fragment-state";

    /**
     * Ordinals are written to the saved state, so reordering the constants changes which step a
     * restored fragment resumes.
     */
    private enum FragmentStatus {
        WAITE_THREAD_END,
        WAITE_DIALOG_SHOW,
        WAITE_START_BROWSE_ACTIVITY,
        WAITE_RETURN_FROM_BROWSER,
        WAITE_ACTIVITY_FINISH
    }

    private FragmentStatus mFragmentStatus;
    /**
     * Set in onResume and cleared in onPause; the error dialog is only shown while this is true.
     */
    private boolean mFragmentForeground;
    /**
     * Holds the browser URL only while the launch is pending; it is cleared just before
     * startActivityForResult.
     */
    private Uri mResultUrl;

    public static JumpUrlFragment getInstance(FragmentManager fragmentManager) {
        JumpUrlFragment fragment = (JumpUrlFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);

        if (fragment == null) {
            fragment = new JumpUrlFragment();
            Bundle arguments = new Bundle();
            DependencyBuilder builder = null;
            arguments.putSerializable(PARAM_KEY_DEPENDENCY_CREATOR, builder);
            fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commit();
        }

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the running task delivers its
        // result to the same object.
        setRetainInstance(true);

        // Default for a fresh start; a restored bundle overrides it below.
        mFragmentStatus = FragmentStatus.WAITE_THREAD_END;

        if (savedInstanceState != null) {
            mFragmentStatus = getFragmentState(savedInstanceState);
            mResultUrl = ExtrasCompat.getParcelableCompat(savedInstanceState, KEY_RESULT_URL, Uri.class);
        }

        // The task starts only while no result has been handled yet; restored states past that
        // point are continued from onResume.
        if (mFragmentStatus == FragmentStatus.WAITE_THREAD_END) {
            DependencyBuilder builder = null;
            Bundle arguments = getArguments();
            if (arguments != null) {
                builder = (DependencyBuilder) arguments.getSerializable(PARAM_KEY_DEPENDENCY_CREATOR);
            }
            // If no builder is found in the arguments, the task falls back to a default
            // DependencyBuilder.
            new InkDeliverySystemTask(builder).execute();
        }
    }

    @NonNull
    private FragmentStatus getFragmentState(@NonNull Bundle savedInstanceState) {
        FragmentStatus[] fragmentStatusValues = FragmentStatus.values();
        // getInt returns 0 when the key is missing, which gives WAITE_THREAD_END; a negative value
        // is also mapped to 0.
        int status = savedInstanceState.getInt(KEY_FRAGMENT_STATE);
        if (status < 0 || status > fragmentStatusValues.length) {
            status = 0;
        }
        return fragmentStatusValues[status];
    }

    @Override
    public void onResume() {
        super.onResume();
        mFragmentForeground = true;
        // Replays the step that was stored while the fragment could not perform it.
        switch (mFragmentStatus) {
            case WAITE_THREAD_END:
                break;
            case WAITE_DIALOG_SHOW: // ダイアログがまだ表示されていない場合は、ダイアログを表示する
                requestShowErrorDialogAndFinishActivity();
                break;
            case WAITE_START_BROWSE_ACTIVITY: // ブラウザ起動多準備はできたが、まだブラウザが起動していない
                // Either the URL stored by requestStartBrowser or the one restored from the
                // bundle.
                Uri url = mResultUrl;
                requestStartBrowser(url);
                break;
            case WAITE_RETURN_FROM_BROWSER:
                break;
            case WAITE_ACTIVITY_FINISH:
                requestShowErrorDialogAndFinishActivity();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mFragmentForeground = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Any result code from the browser ends the flow by finishing the activity.
            case REQUEST_CODE_BROWSE:
                requestFinishActivity();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as an ordinal, which getFragmentState converts back.
        outState.putInt(KEY_FRAGMENT_STATE, mFragmentStatus.ordinal());
        outState.putParcelable(KEY_RESULT_URL, mResultUrl);
    }

    private void requestShowErrorDialogAndFinishActivity() {
        // While paused, only the pending state is recorded; onResume calls back into this method.
        if (!mFragmentForeground) {
            mFragmentStatus = FragmentStatus.WAITE_DIALOG_SHOW;
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        LocalAlertDialogFragment dialog = (LocalAlertDialogFragment) fragmentManager.findFragmentByTag(DIALOG_TAG);
        // If a dialog with the same tag is already showing, nothing more is done, so repeated
        // onResume calls don't stack dialogs.
        if (dialog != null) {
            return;
        }

        LocalAlertDialogFragment dialogFragment = LocalAlertDialogFragment.newInstance(
                getString(R.string.EC_ERR_COMM_ERROR),
                R.string.fw_error_connect_server,
                0);
        // mFragmentStatus is left unchanged, so a later onResume may call here again; the tag
        // check above stops a second dialog.
        dialogFragment.show(fragmentManager, DIALOG_TAG);
    }

    private void requestStartBrowser(Uri url) {
        // Without an attached activity the intent can't be started, so the URL is kept for
        // onResume.
        if (getActivity() == null) {
            mFragmentStatus = FragmentStatus.WAITE_START_BROWSE_ACTIVITY;
            mResultUrl = url;
            return;
        }

        // The state changes before the launch, so pausing while the browser is in front doesn't
        // relaunch it from onResume.
        mFragmentStatus = FragmentStatus.WAITE_RETURN_FROM_BROWSER;
        mResultUrl = null;
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        startActivityForResult(intent, REQUEST_CODE_BROWSE);
    }

    private void requestFinishActivity () {
        Activity activity = getActivity();
        // With no activity, the finish is recorded as pending instead of being dropped.
        if (activity == null) {
            mFragmentStatus = FragmentStatus.WAITE_ACTIVITY_FINISH;
            return;
        }
        activity.finish();
    }

    /**
     * An inner class, so onPostExecute calls the request methods of this same retained fragment.
     */
    private class InkDeliverySystemTask extends RxAsynctask<Void, Void, Uri> {

        private DependencyBuilder mDependencyBuilder;

        public InkDeliverySystemTask(DependencyBuilder builder) {
            mDependencyBuilder = builder;
        }

        @Override
        protected Uri doInBackground(Void... params) {
            DependencyBuilder builder = mDependencyBuilder;
            if (builder == null) {
                builder = new DependencyBuilder();
            }

            InkReplenishSystem system = new InkReplenishSystem(
                    builder.createPrinterAdapter(),
                    builder.createInkRplnRepository());

            // Uses the application object rather than the activity; a null URI is handled as
            // failure in onPostExecute.
            return system.refreshReplenInfoAndGetJumpUrl(IprintApplication.getInstance());
        }

        @Override
        protected void onPostExecute(Uri uri) {
            // A null URI leads to the error dialog, anything else to the browser.
            if (uri == null) {
                requestShowErrorDialogAndFinishActivity();
            } else {
                requestStartBrowser(uri);
            }
        }
    }
}
