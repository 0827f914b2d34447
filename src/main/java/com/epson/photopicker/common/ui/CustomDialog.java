/*
 * Shows an AlertDialog whose contents are supplied by the hosting activity, not stored in the
 * fragment. In onCreate it asks the activity, as a DialogCallback, for a Builder keyed by this
 * fragment's tag. onCreateDialog copies that Builder's fields into an AlertDialog. Button clicks
 * report the tag and button to the Builder's listeners, and a cancel is reported to the activity
 * if it implements CancelListener. Because the Builder is requested again each time the fragment
 * is created, a recreated dialog is rebuilt from the activity. show() replaces any dialog already
 * shown under the same tag.
 */
package com.epson.photopicker.common.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.epson.photopicker.common.helper.EpLog;

public class CustomDialog extends DialogFragment {

    private static final String TAG = "CustomDialog";
    /**
     * Captured in onCreate and reused to build the dialog and to find the cancel listener.
     */
    private FragmentActivity mFragmentActivity;
    private String mTag;
    /**
     * Null when the activity does not implement DialogCallback, or when it returns null.
     */
    private Builder mBuilder;

    public interface ClickListener {
        /**
         * which is the DialogInterface button constant passed by AlertDialog, for example
         * BUTTON_POSITIVE.
         */
        void onClickDialog(String tag, int which);
    }

    public interface CancelListener {
        void onCancelDialog(String tag);
    }

    public interface DialogCallback {
        /**
         * Returning null yields an empty dialog and an error log entry.
         */
        Builder onCreateDialog(String tag);
    }

    @Override
    @SuppressWarnings("all")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentActivity = getActivity();
        mTag = getTag();
        DialogCallback callback = null;
        try {
            // If the activity does not implement DialogCallback, the cast throws, callback stays
            // null, and mBuilder stays null.
            callback = (DialogCallback) (mFragmentActivity);
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface.
        }
        if (callback != null) {
            // ask the activity for the dialog's contents
            mBuilder = callback.onCreateDialog(mTag);
        }
    }

    /**
     * A plain value holder; onCreateDialog reads its fields directly, and nothing is validated.
     */
    public static class Builder {
        /**
         * Zero, the default, selects the activity's default dialog theme.
         */
        private int themeResId;
        private String title;
        private String message;
        private String positiveText;
        private String neutralText;
        private String negativeText;
        ClickListener positiveButtonListener;
        ClickListener neutralButtonListener;
        ClickListener negativeButtonListener;
        private boolean isNotDefaultButtonStyle;
        /**
         * Defaults to false.
         */
        private boolean isCancelable;
        private View view;
        private View customTitle;
        /**
         * Zero means no icon is set.
         */
        private int iconId;
        private DialogInterface.OnKeyListener onKeyListener;

        public Builder(){}

        public Builder(int themeResId){
            this.themeResId = themeResId;
        }

        public Builder setTitle(String title){
            this.title = title;
            return this;
        }

        public Builder setMessage(String message){
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String positiveText, ClickListener positiveButtonListener){
            this.positiveText = positiveText;
            this.positiveButtonListener = positiveButtonListener;
            return this;
        }

        public Builder setNeutralButton(String neutralText, ClickListener neutralButtonListener){
            this.neutralText = neutralText;
            this.neutralButtonListener = neutralButtonListener;
            return this;
        }

        public Builder setNegativeButton(String negativeText, ClickListener negativeButtonListener){
            this.negativeText = negativeText;
            this.negativeButtonListener = negativeButtonListener;
            return this;
        }

        public Builder setNotDefaultButtonStyle(boolean isNotDefaultButtonStyle){
            this.isNotDefaultButtonStyle = isNotDefaultButtonStyle;
            return this;
        }

        public Builder setView(View view){
            this.view = view;
            return this;
        }

        public Builder setCustomTitle(View view){
            this.customTitle = view;
            return this;
        }

        /**
         * The Boolean is unboxed, so passing null throws NullPointerException.
         */
        public Builder setCancelable(Boolean isCancelable){
            this.isCancelable = isCancelable;
            return this;
        }

        public Builder setIcon(int iconId){
            this.iconId = iconId;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener){
            this.onKeyListener = onKeyListener;
            return this;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        Builder activityBuilder = mBuilder;
        String title = null;
        String message = null;
        String positiveText = null;
        String neutralText = null;
        String negativeText = null;
        ClickListener positiveButtonListener = null;
        ClickListener neutralButtonListener = null;
        ClickListener negativeButtonListener = null;
        View view = null;
        View customTitle = null;
        DialogInterface.OnKeyListener onKeyListener = null;
        int themeResId = 0;
        int iconId = 0;
        boolean isNotDefaultButtonStyle = false;
        boolean isCancelable = false;

        // Without a Builder every value keeps its default above, giving a dialog with no title,
        // message or buttons.
        if (activityBuilder != null) {
            title = activityBuilder.title;
            message = activityBuilder.message;
            positiveText = activityBuilder.positiveText;
            neutralText = activityBuilder.neutralText;
            negativeText = activityBuilder.negativeText;
            positiveButtonListener = activityBuilder.positiveButtonListener;
            neutralButtonListener = activityBuilder.neutralButtonListener;
            negativeButtonListener = activityBuilder.negativeButtonListener;
            themeResId = activityBuilder.themeResId;
            isNotDefaultButtonStyle = activityBuilder.isNotDefaultButtonStyle;
            isCancelable = activityBuilder.isCancelable;
            view = activityBuilder.view;
            customTitle = activityBuilder.customTitle;
            iconId = activityBuilder.iconId;
            onKeyListener = activityBuilder.onKeyListener;

        } else {
            EpLog.e(TAG, "Error getting builder");
        }

        if (themeResId != 0) {
            //noinspection ConstantConditions
            builder = new AlertDialog.Builder(mFragmentActivity, themeResId);
        } else {
            builder = new AlertDialog.Builder(mFragmentActivity);
        }

        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }

        if (positiveText != null) {
            // Copied into a final local for the lambda. A null listener leaves a button that only
            // closes the dialog. The tag is passed so one listener can tell several dialogs apart.
            final ClickListener listener = positiveButtonListener;
            builder.setPositiveButton(positiveText,
                    (di, which) -> {
                        if(listener != null){
                            listener.onClickDialog(mTag, which);
                        }
                    }
            );
        }

        if (neutralText != null) {
            final ClickListener listener = neutralButtonListener;
            builder.setNeutralButton(neutralText,
                    (di, which) -> {
                        if(listener != null){
                            listener.onClickDialog(mTag, which);
                        }
                    }
            );
        }

        if (negativeText != null) {
            final ClickListener listener = negativeButtonListener;
            builder.setNegativeButton(negativeText,
                    (di, which) -> {
                        if(listener != null){
                            listener.onClickDialog(mTag, which);
                        }
                    }
            );
        }

        if (view != null) {
            builder.setView(view);
        }

        if (customTitle != null) {
            builder.setCustomTitle(customTitle);
        }

        if (iconId != 0) {
            builder.setIcon(iconId);
        }

        if (onKeyListener != null) {
            builder.setOnKeyListener(onKeyListener);
        }

        AlertDialog mAlertDialog = builder.create();

        if (isNotDefaultButtonStyle){
            // The buttons are only available once the dialog is shown, so their caps style is
            // changed in the show listener.
            mAlertDialog.setOnShowListener(di -> {
                AlertDialog alertDialog = (AlertDialog) di;
                Button positiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveBtn.setAllCaps(false);
                Button neutralBtn = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                neutralBtn.setAllCaps(false);
                Button negativeBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeBtn.setAllCaps(false);
            });
        }
        builder.setCancelable(isCancelable);

        return mAlertDialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        CancelListener listener = null;
        try {
            // The CancelListener is optional; when the activity does not implement it, the cast
            // fails and the cancel is only passed to super.
            listener = (CancelListener) mFragmentActivity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface.
        }
        if (listener != null) {
            listener.onCancelDialog(mTag);
        }
        super.onCancel(dialog);
    }

    public static void dismissDialogFragment(FragmentManager fragmentManager, String tag) {
        // The tag must be unused or belong to a CustomDialog, since any other fragment type under
        // it makes this cast throw.
        CustomDialog previousDialogFragment = (CustomDialog) fragmentManager.findFragmentByTag(tag);

        // A fragment whose dialog has not been created, or has already been released, is left
        // alone.
        if(previousDialogFragment != null && previousDialogFragment.getDialog() != null) {
            previousDialogFragment.dismiss();
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // Dismissing first means showing an existing tag again replaces the dialog rather than
        // stacking a second one.
        dismissDialogFragment(fragmentManager, tag);
        // showNow commits at once, so the fragment can be found by its tag as soon as this
        // returns.
        super.showNow(fragmentManager, tag);
    }
}
