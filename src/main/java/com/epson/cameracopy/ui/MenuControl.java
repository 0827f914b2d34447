/*
 * Tracks which options-menu pattern FolderSelectActivity shows. ChangeMenu stores a new mode and
 * invalidates the menu, and CreateMenu inflates for the current mode.
 */
package com.epson.cameracopy.ui;

import android.view.Menu;
import android.view.MenuInflater;

import epson.print.R;

class MenuControl {

    static final int MENU_HIDE = 0;
    static final int MENU_OK = 1;
    static final int MENU_NEW = 2;
    static final int MENU_OK_NEW = 3;
    static final int MENU_OK_CANCEL = 4;

    private final MenuInflater   mMenuInflater;
    private final FolderSelectActivity mActivity;
    // 現在のメニューパターンを保持します。
    private int mMenuMode = -1;


    MenuControl(FolderSelectActivity activity, int sw) {
        mActivity = activity;
        mMenuInflater = mActivity.getMenuInflater();
        mMenuMode = sw;
    }

    /**
     * Any mode other than MENU_HIDE, including values outside the constants, inflates the same
     * menu_ok resource.
     */
    public void CreateMenu(Menu menu) {
        if(mMenuMode == MENU_HIDE) {
        }
        else {
            mMenuInflater.inflate(R.menu.menu_ok, menu);
        }
    }

    public void ChangeMenu(int sw) {
        // The menu is invalidated only when the mode really changes, so repeated calls with the
        // same value cost nothing.
        if(mMenuMode != sw) {
            mMenuMode = sw;
            mActivity.invalidateOptionsMenu();
        }
    }
}
