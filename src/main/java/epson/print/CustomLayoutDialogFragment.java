/*
 * Builds a dialog from its own layout with a title, a message, a close button and an optional
 * second button. It reports either press to the host activity, by dialog id, through
 * CustomTitleDialogFragment.Callback. The newInstance factories store every argument in the
 * fragment's arguments Bundle and onCreateDialog reads them back, so the dialog can be rebuilt
 * from them after the fragment is recreated.
 */
package epson.print;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class CustomLayoutDialogFragment extends DialogFragment {
    private static final String TAG_DIALOG_ID = "dialog_id";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_TITLE_ID = "title_id";
    private static final String TAG_TITLE_STRING = "title_string";
    private static final String TAG_POSITIVE_BUTTON_STRING_ID = "positive_button_string_id";
    private static final String TAG_CLOSE_BUTTON_STRING_ID = "close_button_string_id";

    /**
     * Leaves the title string unset, so onCreateDialog gets null for it and shows title_id
     * instead.
     */
    public static CustomLayoutDialogFragment newInstance(int dialog_id, String message, int title_id, int positive_button_string_id, int close_button_string_id) {
        CustomLayoutDialogFragment dialog = new CustomLayoutDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAG_DIALOG_ID, dialog_id);
        bundle.putString(TAG_MESSAGE, message);
        bundle.putInt(TAG_TITLE_ID, title_id);
        bundle.putInt(TAG_POSITIVE_BUTTON_STRING_ID, positive_button_string_id);
        bundle.putInt(TAG_CLOSE_BUTTON_STRING_ID, close_button_string_id);
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * The title string set here takes precedence in onCreateDialog. title_id is then read as the
     * Bundle default 0 and is not used.
     */
    public static CustomLayoutDialogFragment newInstance(int dialog_id, String message, String title_string, int positive_button_string_id, int close_button_string_id) {
        CustomLayoutDialogFragment dialog = new CustomLayoutDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAG_DIALOG_ID, dialog_id);
        bundle.putString(TAG_MESSAGE, message);
        bundle.putString(TAG_TITLE_STRING, title_string);
        bundle.putInt(TAG_POSITIVE_BUTTON_STRING_ID, positive_button_string_id);
        bundle.putInt(TAG_CLOSE_BUTTON_STRING_ID, close_button_string_id);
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
        int close_button_string_id = arg.getInt(TAG_CLOSE_BUTTON_STRING_ID);

        // The host activity must implement CustomTitleDialogFragment.Callback, or this cast throws
        // ClassCastException when the dialog is created.
        final CustomTitleDialogFragment.Callback activity = (CustomTitleDialogFragment.Callback) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_layout01, null);

        TextView title_text = (TextView) view.findViewById(R.id.title_text);
        if (title_string != null) {
            title_text.setText(title_string);
        } else {
            title_text.setText(title_id);
        }

        TextView msg = (TextView) view.findViewById(R.id.message_text);
        msg.setText(message);

        Button close_button = (Button) view.findViewById(R.id.close_button);
        close_button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses first and then reports the dialog id, so the callback runs after the
                // dismiss has been requested. The second button below follows the same order.
                CustomLayoutDialogFragment.this.dismiss();
                activity.onLocalNegativeCallback(dialog_id);
            }
        });
        close_button.setText(close_button_string_id);

        Button browse_button = (Button) view.findViewById(R.id.browse_button);
        browse_button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomLayoutDialogFragment.this.dismiss();
                activity.onLocalPositiveCallback(dialog_id);
            }
        });
        // A string id of 0 means no second button: it is removed from the layout with GONE,
        // leaving the close button and Back as the only ways out.
        if (positive_button_string_id != 0) {
            browse_button.setText(positive_button_string_id);
        } else {
            browse_button.setVisibility(View.GONE);
        }

        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the search key so it does nothing while the dialog shows. Returning
                // false for other keys keeps default handling, so Back still cancels the dialog,
                // and that path calls neither callback.
                if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }
}
