/*
 * Alert dialog that asks whether logs may be uploaded over a mobile connection. Either button
 * saves the answer through PrintLogger.set3GConnectionAgreemnet and then runs the caller's
 * Callback, so the caller continues the same way whichever is chosen and only the saved agreement
 * differs.
 */
package com.epson.iprint.prtlogger2.iprint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.epson.iprint.prtlogger.PrintLogger;

import epson.print.R;

public class Confirm3GUploadDialog extends AlertDialog {

    /**
     * Invoked after the answer has been saved, for both the positive and the negative button.
     */
    public interface Callback {
        void callback();
    }

    Context mContext;
    Callback mCallback;

    public Confirm3GUploadDialog(Context context, Callback callback) {
        super(context);
        mContext = context;
        mCallback = callback;
        setTitle(context.getResources().getString(R.string.logger_3g_upload_confirm_title));
        setMessage(context.getResources().getString(R.string.logger_3g_upload_confirm_message));
        // The listener fields are initialized after super(context) and before the rest of this
        // constructor body, so they are already non-null when passed here.
        setButton(DialogInterface.BUTTON_POSITIVE, mContext.getText(R.string.str_yes), mPositiveListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getText(R.string.logger_3g_upload_confirm_notnow), mNegativeListener);
    }

    DialogInterface.OnClickListener mPositiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PrintLogger.set3GConnectionAgreemnet(mContext, true);
            mCallback.callback();
        }
    };

    DialogInterface.OnClickListener mNegativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PrintLogger.set3GConnectionAgreemnet(mContext, false);
            mCallback.callback();
        }
    };
}
