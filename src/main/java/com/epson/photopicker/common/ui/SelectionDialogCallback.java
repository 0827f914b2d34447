/*
 * Declares two callbacks without arguments: onOk and onRetry.
 */
package com.epson.photopicker.common.ui;

public interface SelectionDialogCallback {

    void onOk();

    void onRetry();
}
