/*
 * Shows a one-button alert dialog and reports an integer code back to the hosting activity when OK
 * is tapped. The static factories put the message, an optional title resource and the code into
 * the fragment's argument bundle. onCreateDialog reads them back, caches the code in mDialogCode
 * and wires the OK button to execCallback. execCallback passes the code to the activity only if
 * the activity implements DialogCallback.
 */
package epson.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epson.print.R;

public class LocalAlertDialogFragment extends DialogFragment {

    // 以下の4つをbundleから取り出すキーとするのでそれぞれ一意にな値にすること。
    final private static String KEY_MESSAGE = "message";
    final private static String KEY_TITLE = "title";
    final private static String KEY_NO_TITLE = "no_title";
    final private static String KEY_DIALOG_CODE = "dialog_code";

    /**
     * Copied from the arguments in onCreateDialog, so it holds the real code only after the dialog
     * has been created; execCallback reads it from the OK click.
     */
    private int mDialogCode;

    // Call back interface
    public interface DialogCallback {
        void onDialogCallback(int dialogCode);
    }

    // コンストラクタの代わりとなるメソッド
    public static LocalAlertDialogFragment newInstance(final String message, final int titResId, final int DialogCode) {
        LocalAlertDialogFragment fragment = new LocalAlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MESSAGE, message);
        bundle.putInt(KEY_TITLE, titResId);
        bundle.putInt(KEY_DIALOG_CODE, DialogCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    // コンストラクタの代わりとなるメソッド　タイトル無し用のオーバーロード
    public static LocalAlertDialogFragment newInstance(final String message, final int DialogCode) {
        LocalAlertDialogFragment fragment = new LocalAlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MESSAGE, message);
        bundle.putInt(KEY_DIALOG_CODE, DialogCode);
        // The boolean flag, not a missing KEY_TITLE, is what suppresses setTitle; here the title
        // id reads as 0 but is never used.
        bundle.putBoolean(KEY_NO_TITLE, true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        String mes = bundle.getString(KEY_MESSAGE);
        // A missing message becomes an empty string, so setMessage always gets non-null text.
        if (null == mes) mes = "";
        int tit = bundle.getInt(KEY_TITLE, 0);
        boolean isNoTitle = bundle.getBoolean(KEY_NO_TITLE, false);
        mDialogCode = bundle.getInt(KEY_DIALOG_CODE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(mes)
                .setPositiveButton(getActivity().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        execCallback();
                    }
                });
        if (!isNoTitle) builder.setTitle(tit);
        Dialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false); // 外側タッチではキャンセルさせない
        return dlg;
    }

    /**
     * Returns quietly when the fragment is detached (null activity) or when the activity does not
     * implement DialogCallback; the failed cast is swallowed, so the tap just closes the dialog.
     */
    private void execCallback() {
        DialogCallback activity;
        try {
            activity = (DialogCallback) getActivity();
            if(activity == null) return;
        } catch(ClassCastException exception) {
            // Ignored
            return;
        }
        activity.onDialogCallback(mDialogCode);
    }
}
