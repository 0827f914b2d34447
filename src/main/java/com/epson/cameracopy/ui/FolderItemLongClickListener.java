/*
 * Records the long-pressed row in the activity's FolderInformation so the context menu can tell
 * the up entry from a folder. Returning false leaves the event unconsumed.
 */
package com.epson.cameracopy.ui;

import android.view.View;
import android.widget.AdapterView;

class FolderItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final FolderSelectActivity activity;

    FolderItemLongClickListener(FolderSelectActivity folderSelectActivity) {
        this.activity = folderSelectActivity;
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        activity.mFolderInformation.SetSelectedPosition(position);
        return false;
    }
}
