package epson.common.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import epson.print.R;

public class CustomProgressDialog extends DialogFragment {

    private static CustomProgressDialog INSTANCE;
    private ProgressDialogCallback callback;

    public interface ProgressDialogCallback {
        void onDialogShown();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated after a rotation takes the place of the shared instance, so that
        // dismissProgress reaches the dialog on screen.
        INSTANCE = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        if (getDialog() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().setCancelable(false);
            try {
                // requestFeature throws once the window content exists; the catch lets the view
                // still be inflated.
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        View view=inflater.inflate(R.layout.view_progress_bar, container);
        return view;
    }

    public void showProgress(FragmentManager fragmentManager) {
        // showNow adds the fragment at once, so getDialog() is set before a repeated call on the
        // shared instance, which then does not add it a second time.
        if (getDialog() == null) {
            showNow(fragmentManager, getClass().getName());
        }
    }

    public void dismissProgress() {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    public static CustomProgressDialog getInstance() {
        // Every caller gets the same fragment, so shows and dismissals affect one dialog.
        if (null == INSTANCE) {
            INSTANCE = new CustomProgressDialog();
        }
        return INSTANCE;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notify the caller once the dialog is actually visible
        if (callback != null) {
            // onResume runs on every resume, so the callback can fire more than once and stays set
            // after dismissal.
            callback.onDialogShown();
        }
    }

    public void showProgressDialogSafely(FragmentManager fragmentManager, ProgressDialogCallback callback) {
        this.callback = callback;
        if (getDialog() == null) {
            showNow(fragmentManager, getClass().getName());
        }
    }
}
