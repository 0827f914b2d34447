/*
 * Wraps the row that shows the current folder in a folder picker: a layout to show or hide, a
 * label, and the last File set. SetText changes only the label, while SetFile stores the file and
 * shows its name.
 */
package com.epson.cameracopy.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

class CurrentFolderName {
    LinearLayout mFolderSelectCurrent;
    TextView mFolderSelectText;
    /**
     * Null until SetFile is called, so GetFile returns null before then.
     */
    File mFolderSelectFile = null;

    CurrentFolderName(LinearLayout folderSelectCurrent, TextView folderSelectText) {
        mFolderSelectCurrent = folderSelectCurrent;
        mFolderSelectText = folderSelectText;
    }

    public void SetText(String name) {
        mFolderSelectText.setText(name);
    }

    public void SetFile(File file) {
        mFolderSelectFile = file;
        mFolderSelectText.setText(mFolderSelectFile.getName());
    }

    public void Show(boolean show) {
        if (show) {
            mFolderSelectCurrent.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden row takes up no layout space.
            mFolderSelectCurrent.setVisibility(View.GONE);
        }
    }

    public File GetFile() {
        return (mFolderSelectFile);
    }
}
