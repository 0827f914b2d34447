/*
 * Builds a progress dialog fragment whose message, optional title and up to three optional buttons
 * are fixed in the fragment's argument Bundle, so the same content is rebuilt when the framework
 * recreates the fragment. onCreateDialog reads those arguments, inflates the progress layout and
 * picks the views to show from the position constant. Button clicks and cancels report the
 * dialog's tag to the host activity when it implements DialogButtonClick. show first dismisses a
 * visible dialog under the same tag and then shows this one at once.
 */
package com.epson.mobilephone.common.wifidirect;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * WiFi Direct画面用進捗ダイアログ
 */
public class DialogProgressWiFiDirect extends DialogFragment {

    /**
     * 進捗ダイアログポジションMessageを右に表示します。
     */
    public static final int MESSAGE_RIGHT = 0;

    /**
     * 進捗ダイアログポジションMessageを下に表示します。
     */
    public static final int MESSAGE_BOTTOM = 1;

    /**
     * 進捗ダイアログポジションメッセージのみ表示します
     */
    public static final int MESSAGE_ONLY = 2;

    /**
     * 進捗ダイアログポジション一般デバイスの時表示
     */
    public static final int MESSAGE_GENERIC_DEVICE = 3;

    /** 位置の定数の保持用KEY **/
    private static final String TAG_POSITION = "position";
    /** メッセージの定数の保持用KEY **/
    private static final String TAG_MESSAGE = "message";
    /** タイトルメッセージの定数の保持用KEY **/
    private static final String TAG_TITLE_MESSAGE = "title_message";
    /** ダイアログタグの保持用KEY **/
    private static final String TAG_DIALOG = "tag";
    /** ボタンメッセージの保持用KEY **/
    private static final String TAG_POSITIVE_MESSAGE = "positive_dialog_message";
    /** ボタンメッセージの保持用KEY **/
    private static final String TAG_NEUTRAL_MESSAGE = "neutral_dialog_message";
    /** ボタンメッセージの保持用KEY **/
    private static final String TAG_NEGATIVE_MESSAGE = "negative_dialog_message";

    public interface DialogButtonClick {
        void onPositiveClick(String tag);

        void onNeutralClick(String tag);

        void onNegativeClick(String tag);

        void onCancelDialog(String tag);
    }

    /**
     * Host activity as a callback target, set in onCreateDialog; null when the activity does not
     * implement DialogButtonClick, so clicks and cancels then only close the dialog.
     */
    private DialogButtonClick mActivity;
    /**
     * Tag from the arguments, not the FragmentManager tag given to show; the two may differ.
     */
    private String mTag;

    /**
     * 進捗ダイアログ表示します
     *
     * @return 進捗ダイアログ
     */
    public static DialogProgressWiFiDirect newInstance(final String tag, final int position, final String message) {
        // Shortcut with no title and no buttons, so the dialog closes only by cancelling it or by
        // dismissing it from code.
        return newInstance(tag, position, message, null, null, null, null);
    }

    /**
     * A null label leaves that element out: no title bar for a null title and no button for a null
     * button text. A position outside the MESSAGE_ constants is laid out like MESSAGE_ONLY.
     */
    public static DialogProgressWiFiDirect newInstance(final String tag, final int position, final String message, final String title_message, final String positive_dialog_message, final String neutral_dialog_message, final String negative_dialog_message) {
        DialogProgressWiFiDirect fragment = new DialogProgressWiFiDirect();

        Bundle args = new Bundle();
        args.putString(TAG_DIALOG, tag);
        args.putInt(TAG_POSITION, position);
        args.putString(TAG_MESSAGE, message);
        args.putString(TAG_TITLE_MESSAGE, title_message);
        args.putString(TAG_POSITIVE_MESSAGE, positive_dialog_message);
        args.putString(TAG_NEUTRAL_MESSAGE, neutral_dialog_message);
        args.putString(TAG_NEGATIVE_MESSAGE, negative_dialog_message);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Dismisses the fragment under this tag only while its dialog is showing; one without a dialog
     * or with a hidden dialog is left alone. The cast assumes the fragment under that tag is this
     * class.
     */
    private void deleteFragment(final FragmentManager fm, final String tag) {
        DialogProgressWiFiDirect fragment = (DialogProgressWiFiDirect) fm.findFragmentByTag(tag);
        if (fragment != null) {
            Dialog dialog = fragment.getDialog();
            if (dialog != null && dialog.isShowing()) {
                fragment.dismiss();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTag = getArguments().getString(TAG_DIALOG);
        int position = getArguments().getInt(TAG_POSITION);
        String message = getArguments().getString(TAG_MESSAGE);
        String title_message = getArguments().getString(TAG_TITLE_MESSAGE);
        String positive_Message = getArguments().getString(TAG_POSITIVE_MESSAGE);
        String neutral_Message = getArguments().getString(TAG_NEUTRAL_MESSAGE);
        String negative_Message = getArguments().getString(TAG_NEGATIVE_MESSAGE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress_wifi_direct, null);

        // An activity that does not implement the interface throws ClassCastException here, which
        // becomes a null callback instead of a crash.
        try {
            mActivity = (DialogButtonClick) getActivity();
        } catch (final ClassCastException e) {
            mActivity = null;
        }

        if (title_message != null) {
            builder.setTitle(title_message);
        }

        // Each button dismisses first and then notifies the host. dismiss does not go through
        // onCancel, so a button press never also reports onCancelDialog.
        if (positive_Message != null) {
            builder.setPositiveButton(positive_Message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dismiss();

                    if (mActivity != null) {
                        mActivity.onPositiveClick(mTag);
                    }
                }
            });
        }

        if (neutral_Message != null) {
            builder.setNeutralButton(neutral_Message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dismiss();

                    if (mActivity != null) {
                        mActivity.onNeutralClick(mTag);
                    }
                }
            });
        }

        if (negative_Message != null) {
            builder.setNegativeButton(negative_Message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dismiss();

                    if (mActivity != null) {
                        mActivity.onNegativeClick(mTag);
                    }
                }
            });
        }

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.dialog_progress_id);

        // The progress bar is centred with the message below it. The cast assumes the bar sits in
        // a RelativeLayout; another parent would throw ClassCastException.
        if (position == MESSAGE_BOTTOM) {
            RelativeLayout.LayoutParams relativeparams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            relativeparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressBar.setLayoutParams(relativeparams);
            TextView textView = (TextView) view.findViewById(R.id.dialog_progress_text_bottom);
            textView.setText(message);

            progressBar.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        } else if (position == MESSAGE_RIGHT) {
            TextView textView = (TextView) view.findViewById(R.id.dialog_progress_text_right);
            textView.setText(message);

            progressBar.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        } else if (position == MESSAGE_GENERIC_DEVICE) {
            // Like MESSAGE_RIGHT, but the extra image view is also made visible.
            TextView textView = (TextView) view.findViewById(R.id.dialog_progress_text_right);
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
            // 一般デバイス用の画像を表示
            ImageView image = (ImageView)view.findViewById(R.id.dialog_progress_image);
            image.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.VISIBLE);
        } else {
            // MESSAGE_ONLY and unknown positions show only the right-hand text; the progress bar's
            // visibility is left as the layout declares it.
            TextView textView = (TextView) view.findViewById(R.id.dialog_progress_text_right);
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
        }

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs on a user cancel such as the back key, and tells the host before the base class
        // handles it.
        if (mActivity != null) {
            mActivity.onCancelDialog(mTag);
        }
        super.onCancel(dialog);
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        // Removing a visible dialog with the same tag keeps at most one showing per tag. showNow
        // commits at once, so the new fragment can be found by tag when this returns.
        this.deleteFragment(fm, tag);
        super.showNow(fm, tag);
    }

}
