/*
 * Declares a single callback, onOk, which receives a checked flag.
 */
package com.epson.photopicker.common.ui;

public interface SafPreSelectionDialogCallback {

    void onOk(boolean isChecked);
}
