package com.epson.memcardacc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import epson.print.R;

/**
 * Message dialogs of the memory card screens.
 */
public class MemcardDialog {

    /**
     * A dialog with the given title and message and an OK button that closes it.
     */
    public static Dialog createDialog(Context context, int titleId, int messageId) {
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.str_ok, null)
                .create();
    }
}
