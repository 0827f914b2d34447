/*
 * Shows a one-button alert whose message, optional title and caller-chosen code are passed in
 * fragment arguments, so they survive re-creation of the fragment. Pressing OK reports the code to
 * the hosting activity if it implements DialogCallback; otherwise the press only closes the
 * dialog.
 */
package com.epson.memcardacc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import epson.print.R;

public class LocalAlertDialogFragment extends DialogFragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_NO_TITLE = "no_title";
    private static final String KEY_DIALOG_CODE = "dialog_code";
    /**
     * Read from the arguments in onCreateDialog and sent back by execCallback, which lets one
     * activity tell several dialogs apart.
     */
    private int mDialogCode;

    public static LocalAlertDialogFragment newInstance(int msg_id, int title_id, int dialog_code) {
        LocalAlertDialogFragment fragment = new LocalAlertDialogFragment();
        // 引数を設定
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_MESSAGE, msg_id);
        arguments.putInt(KEY_TITLE, title_id);
        arguments.putInt(KEY_DIALOG_CODE, dialog_code);
        fragment.setArguments(arguments);

        return fragment;
    }
    /**
     * Marks the dialog as untitled with a flag instead of a title id, so onCreateDialog skips
     * setTitle.
     */
    public static LocalAlertDialogFragment newInstanceNoTitle(int msg_id, int dialog_code) {
        LocalAlertDialogFragment fragment = new LocalAlertDialogFragment();
        // 引数を設定
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_MESSAGE, msg_id);
        arguments.putInt(KEY_DIALOG_CODE, dialog_code);
        arguments.putBoolean(KEY_NO_TITLE, true);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        final int msgId = arguments.getInt(KEY_MESSAGE, 0);
        final int titleId = arguments.getInt(KEY_TITLE, 0);
        final boolean noTitle = arguments.getBoolean(KEY_NO_TITLE, false);

        mDialogCode = arguments.getInt(KEY_DIALOG_CODE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(msgId)
                    .setPositiveButton(getActivity().getString(R.string.str_ok), new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) { execCallback(); }});
        if(noTitle == false){
            builder.setTitle(titleId);
        }

        AlertDialog dialog = builder.create();
        // Touches outside the dialog don't close it, but the back key still cancels it, and that
        // path never calls execCallback.
        dialog.setCanceledOnTouchOutside(false);


        return dialog;
    }

    /**
     * Uses the activity as the callback target; a null activity, or one that does not implement
     * DialogCallback, makes the press a no-op.
     */
    private void execCallback() {
        DialogCallback callback;
        try{
            callback = (DialogCallback) getActivity();
            if (callback == null) {
                return; // NG
            }
        }catch(ClassCastException e){
            // DialogCallbackが実装されていないときはここに来る
            return;
        }
        callback.onDialogCallback(mDialogCode);
    }

    public interface DialogCallback {
         void onDialogCallback(int dialog_code);
    }

}
