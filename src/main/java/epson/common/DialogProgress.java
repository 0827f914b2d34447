/*
 * Builds an alert-style dialog fragment that shows a progress spinner and/or message text, with an
 * optional title and up to three optional buttons. Every newInstance overload funnels into the
 * String[] variant, which stores all settings in the fragment's argument bundle so they survive
 * re-creation. onCreateDialog reads them back, arranges the layout from the position constant and
 * wires the buttons. Button presses and cancellation are reported with the dialog's tag to the
 * hosting activity when it implements DialogButtonClick, and show replaces any dialog already
 * showing under the same tag.
 */
package epson.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import epson.print.R;

public class DialogProgress extends DialogFragment {
    /**
     * Layout choices read by onCreateDialog: progress bar with text beside it, progress bar
     * centred above text, text alone, or two text lines with an image; any other value falls into
     * the text-alone branch.
     */
    public static final int MESSAGE_RIGHT = 0;
    public static final int MESSAGE_BOTTOM = 1;
    public static final int MESSAGE_ONLY = 2;
    public static final int MESSAGE_WITH_ARRAY_VALUE = 3;
    /**
     * Bundle keys written by newInstance and read back in onCreateDialog; both sides must use the
     * same key.
     */
    private static final String TAG_DIALOG = "tag";
    private static final String TAG_POSITION = "position";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_TITLE_MESSAGE = "title_message";
    private static final String TAG_POSITIVE_MESSAGE = "positive_dialog_message";
    private static final String TAG_NEUTRAL_MESSAGE = "neutral_dialog_message";
    private static final String TAG_NEGATIVE_MESSAGE = "negative_dialog_message";
    private static final String TAG_BUTTON_STYLE = "button_style";
    /**
     * Tag given at creation, restored in onCreateDialog and passed to every host callback so one
     * activity can tell its dialogs apart.
     */
    private String mTag;

    /**
     * Host activity as a callback target, or null when it does not implement DialogButtonClick; it
     * is set in onCreateDialog, so callbacks reach the host only after the dialog has been built.
     */
    private DialogButtonClick mActivity;


    public static DialogProgress newInstance(String tag, int position, String message) {
        return newInstance(tag, position, message, null, null, null, null,false);
    }

    public static DialogProgress newInstance(String tag, int position, String message, String title_message,
                                             String positive_dialog_message,
                                             String neutral_dialog_message,
                                             String negative_dialog_message) {
        return newInstance(tag, position, message, title_message,
                positive_dialog_message, neutral_dialog_message, negative_dialog_message,false);
    }

    public static DialogProgress newInstance(String tag, int position, String[] message, String title_message,
                                             String positive_dialog_message,
                                             String neutral_dialog_message,
                                             String negative_dialog_message) {
        return newInstance(tag, position, message, title_message,
                positive_dialog_message, neutral_dialog_message, negative_dialog_message,false);
    }

    public static DialogProgress newInstance(String tag, int position, String message, String title_message,
                                             String positive_dialog_message,
                                             String neutral_dialog_message,
                                             String negative_dialog_message,
                                             boolean button_style) {
        // Wraps the single message in a one-element array, which is enough for layouts that read
        // message[0]; the MESSAGE_WITH_ARRAY_VALUE layout also reads message[1] and so needs a
        // String[] overload.
        return newInstance(tag, position, new String[]{message}, title_message,
                positive_dialog_message, neutral_dialog_message, negative_dialog_message,button_style);
    }

    public static DialogProgress newInstance(String tag, int position, String[] message, String title_message,
                                             String positive_dialog_message,
                                             String neutral_dialog_message,
                                             String negative_dialog_message,
                                             boolean button_style) {
        DialogProgress dialog = new DialogProgress();
        Bundle args = new Bundle();
        args.putString(TAG_DIALOG, tag);
        args.putInt(TAG_POSITION, position);
        args.putStringArray(TAG_MESSAGE, message);
        args.putString(TAG_TITLE_MESSAGE, title_message);
        args.putString(TAG_POSITIVE_MESSAGE, positive_dialog_message);
        args.putString(TAG_NEUTRAL_MESSAGE, neutral_dialog_message);
        args.putString(TAG_NEGATIVE_MESSAGE, negative_dialog_message);
        args.putBoolean(TAG_BUTTON_STYLE, button_style);
        dialog.setArguments(args);
        return dialog;
    }

    private void deleteFragment(FragmentManager manager, String tag) {
        // Casts whatever fragment holds the tag to DialogProgress; only a dialog that is currently
        // showing is dismissed, so one that is hidden or not yet created is left alone.
        DialogProgress dialog = (DialogProgress) manager.findFragmentByTag(tag);
        if (dialog != null) {
            Dialog dg = dialog.getDialog();
            if (dg != null && dg.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTag = getArguments().getString(TAG_DIALOG);
        int position = getArguments().getInt(TAG_POSITION);
        String[] message = getArguments().getStringArray(TAG_MESSAGE);
        String title_message = getArguments().getString(TAG_TITLE_MESSAGE);
        String positive_dialog_message = getArguments().getString(TAG_POSITIVE_MESSAGE);
        String neutral_dialog_message = getArguments().getString(TAG_NEUTRAL_MESSAGE);
        String negative_dialog_message = getArguments().getString(TAG_NEGATIVE_MESSAGE);
        boolean button_style = getArguments().getBoolean(TAG_BUTTON_STYLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);

        // A host that does not implement DialogButtonClick is accepted; the failed cast just
        // leaves no callback target.
        try {
            mActivity = (DialogButtonClick) getActivity();
        } catch (ClassCastException e) {
            mActivity = null;
        }

        if (title_message != null) {
            builder.setTitle(title_message);
        }
        // Each button exists only when its text is non-null; its handler dismisses the dialog
        // first, then forwards the tag to the matching host callback.
        if (positive_dialog_message != null) {
            builder.setPositiveButton(positive_dialog_message, (dialog, which) -> {
                dismiss();
                if (mActivity != null) {
                    mActivity.onPositiveClick(mTag);
                }
            });
        }
        if (neutral_dialog_message != null) {
            builder.setNeutralButton(neutral_dialog_message, (dialog, which) -> {
                dismiss();
                if (mActivity != null) {
                    mActivity.onNeutralClick(mTag);
                }
            });
        }
        if (negative_dialog_message != null) {
            builder.setNegativeButton(negative_dialog_message, (dialog, which) -> {
                dismiss();
                if (mActivity != null) {
                    mActivity.onNegativeClick(mTag);
                }
            });
        }

        ProgressBar progressBar = view.findViewById(R.id.dialog_progress_id);
        // MESSAGE_BOTTOM adds a horizontal-centre rule to the progress bar and shows the bottom
        // text view instead of the right one.
        if (position == MESSAGE_BOTTOM) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressBar.setLayoutParams(params);
            TextView message_bottom = view.findViewById(R.id.dialog_progress_text_bottom);
            message_bottom.setText(message[0]);
            progressBar.setVisibility(View.VISIBLE);
            message_bottom.setVisibility(View.VISIBLE);
        } else if (position == MESSAGE_RIGHT) {
            TextView message_right = view.findViewById(R.id.dialog_progress_text_right);
            message_right.setText(message[0]);
            progressBar.setVisibility(View.VISIBLE);
            message_right.setVisibility(View.VISIBLE);
        } else if (position == MESSAGE_WITH_ARRAY_VALUE) {
            TextView message_sub1 = view.findViewById(R.id.message_sub1);
            TextView message_sub2 = view.findViewById(R.id.message_sub2);
            ImageView restart_printer = view.findViewById(R.id.restart_printer);
            restart_printer.setColorFilter(getResources().getColor(R.color.all_black));

            message_sub1.setText(message[0]);
            message_sub2.setText(message[1]);
            restart_printer.setVisibility(View.VISIBLE);
            message_sub1.setVisibility(View.VISIBLE);
            message_sub2.setVisibility(View.VISIBLE);
        } else {
            TextView message_right = view.findViewById(R.id.dialog_progress_text_right);
            message_right.setText(message[0]);
            message_right.setVisibility(View.VISIBLE);
        }

        builder.setView(view);

        AlertDialog dialog = builder.create();
        // The buttons are styled in a show listener, when the shown dialog's buttons can be
        // fetched; all-caps is turned off on all three buttons.
        if(button_style) {
            dialog.setOnShowListener(dialogInterface -> {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            });
        }
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // The host hears about the cancel before the fragment's own cancel handling runs.
        if (mActivity != null) {
            mActivity.onCancelDialog(mTag);
        }
        super.onCancel(dialog);
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // Dismisses any dialog of this class already showing under the same tag; showNow then
        // commits at once, so the fragment can be found by its tag as soon as this returns.
        deleteFragment(manager, tag);
        super.showNow(manager, tag);
    }

    /**
     * Implemented by the host activity to receive the dialog's tag on each button press or cancel.
     */
    public interface DialogButtonClick{
        void onPositiveClick(String tag);
        void onNegativeClick(String tag);
        void onNeutralClick(String tag);
        void onCancelDialog(String tag);
    }
}
