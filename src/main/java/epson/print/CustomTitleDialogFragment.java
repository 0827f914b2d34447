/*
 * Shows an alert dialog with a message, a positive button and an optional negative button, and
 * reports the press to the host activity by dialog id. The report goes through the nested Callback
 * interface, which CustomLayoutDialogFragment also uses. Arguments travel in the fragment's Bundle
 * from newInstance to onCreateDialog.
 */
package epson.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import epson.common.Utils;

public class CustomTitleDialogFragment extends DialogFragment {
    private static final String TAG_DIALOG_ID = "dialog_id";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_TITLE_ID = "title_id";
    private static final String TAG_TITLE_STRING = "title_string";
    private static final String TAG_POSITIVE_BUTTON_STRING_ID = "positive_button_string_id";
    private static final String TAG_NEGATIVE_BUTTON_STRING_ID = "negative_button_string_id";

    /**
     * Pass 0 as negative_button_string_id for a dialog with one button.
     */
    public static CustomTitleDialogFragment newInstance(int dialog_id, String message, int title_id, int positive_button_string_id, int negative_button_string_id) {
        CustomTitleDialogFragment dialog = new CustomTitleDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAG_DIALOG_ID, dialog_id);
        bundle.putString(TAG_MESSAGE, message);
        bundle.putInt(TAG_TITLE_ID, title_id);
        bundle.putInt(TAG_POSITIVE_BUTTON_STRING_ID, positive_button_string_id);
        bundle.putInt(TAG_NEGATIVE_BUTTON_STRING_ID, negative_button_string_id);
        dialog.setArguments(bundle);

        return dialog;
    }

    public static CustomTitleDialogFragment newInstance(int dialog_id, String message, String title_string, int positive_button_string_id, int negative_button_string_id) {
        CustomTitleDialogFragment dialog = new CustomTitleDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAG_DIALOG_ID, dialog_id);
        bundle.putString(TAG_MESSAGE, message);
        bundle.putString(TAG_TITLE_STRING, title_string);
        bundle.putInt(TAG_POSITIVE_BUTTON_STRING_ID, positive_button_string_id);
        bundle.putInt(TAG_NEGATIVE_BUTTON_STRING_ID, negative_button_string_id);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arg = getArguments();
        final int dialog_id = arg.getInt(TAG_DIALOG_ID);
        String message = arg.getString(TAG_MESSAGE);
        int title_id = arg.getInt(TAG_TITLE_ID);
        String title_string = arg.getString(TAG_TITLE_STRING);
        int positive_button_string_id = arg.getInt(TAG_POSITIVE_BUTTON_STRING_ID);
        int negative_button_string_id = arg.getInt(TAG_NEGATIVE_BUTTON_STRING_ID);

        // Cast at creation time: the host must implement Callback and must be an Activity, since
        // the same object is also passed to the builder factory.
        final Callback activity = (Callback) getActivity();
        AlertDialog.Builder builder = Utils.getCustomTitleDialogBuilder((Activity) activity);
        builder.setMessage(message)
                .setPositiveButton(positive_button_string_id, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CustomTitleDialogFragment.this.dismiss();
                        activity.onLocalPositiveCallback(dialog_id);
                    }
                });
        // Zero leaves the negative button out. The positive button is always added, so
        // positive_button_string_id must name a real string resource.
        if (negative_button_string_id != 0) {
            builder.setNegativeButton(negative_button_string_id, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CustomTitleDialogFragment.this.dismiss();
                    activity.onLocalNegativeCallback(dialog_id);
                }
            });
        }
        // Unlike in CustomLayoutDialogFragment, the numeric title wins here: a nonzero title_id is
        // used even when a title string is also present. With neither, no title is set here.
        if (title_id != 0) {
            builder.setTitle(title_id);
        } else if (title_string != null ) {
            builder.setTitle(title_string);
        }
        Dialog dialog = builder.create();
        // A touch outside does not close the dialog, but Back still cancels it by default without
        // calling either Callback method.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Both methods receive the dialog_id given to newInstance, so one activity can tell its
     * dialogs apart.
     */
    public interface Callback {
        void onLocalPositiveCallback(int dialog_id);

        void onLocalNegativeCallback(int dialog_id);
    }
}
