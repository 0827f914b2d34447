/*
 * Browses the folder tree below a root path one level at a time, filling a shared ItemData list
 * for the adapter. mFolderArray runs parallel to that list, so a row position maps directly to a
 * File. Below the root, row 0 is an up entry with a null name that maps to the current folder.
 * mLevel counts depth below the root and decides whether a tap goes down or up, and each move
 * updates the folder-name view and the menu to match. UpdateFolder() must run once before
 * UpdateFolder(int), because it builds the first mFolderArray.
 */
package com.epson.cameracopy.ui;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

class FolderInformation {
    /**
     * Move kinds for the private UpdateFolder: up to the parent, reload in place, or down into a
     * child.
     */
    private static int DIRECTION_REVERS = -1;
    private static int DIRECTION_CURRENT = 0;
    private static int DIRECTION_FORWARD = 1;
    
    private File mCurrentFolder = null;
    private File mFileList[] = null;
    private ArrayList<File> mFolderArray = null;
    private int mLevel = 0;
    private CurrentFolderName mCurrentFolderName = null;
    private MenuControl mMenuControl = null;
    /**
     * Row last long-pressed, which the no-argument IsFolder reads.
     */
    private int mSelectedPosition = -1;

    private ArrayList<ItemData> mItemDataList = null;
    private ItemDataAdapter mItemDataAdapter = null;
    
    FolderInformation(String root, int level, ItemDataAdapter itemDataAdapter, 
            ArrayList<ItemData> itemDataList, CurrentFolderName currentFolderName,
            MenuControl menuControl) {
        init(root, level, itemDataAdapter, itemDataList, currentFolderName, menuControl);
    }
    
    private void init(String root, int level, ItemDataAdapter itemDataAdapter, 
            ArrayList<ItemData> itemDataList, CurrentFolderName currentFolderName,
            MenuControl menuControl) {
        mCurrentFolder = new File(root);
        mItemDataList = itemDataList;
        mItemDataAdapter = itemDataAdapter;
        mLevel = level;
        mCurrentFolderName = currentFolderName;
        mMenuControl = menuControl;
        
        return;
    }

    public void UpdateFolder() {
        UpdateFolder(0, DIRECTION_CURRENT);
    }

    /**
     * Example: at level 0 the rows are [A, B], and position 1 enters B and returns 1. At that
     * level row 0 is the up entry, so position 0 goes to B's parent and returns 0.
     */
    public int UpdateFolder(int position) {
        if (IsFolder(position)) {
            UpdateFolder(position, DIRECTION_FORWARD);
        } else {
            UpdateFolder(position, DIRECTION_REVERS);
        }
        mItemDataAdapter.notifyDataSetInvalidated();
        return mLevel;
    }
    
    /**
     * Only row 0 below the root is the up entry. Every other row, including row 0 at the root,
     * counts as a folder.
     */
    public boolean IsFolder(int position) {
        if (position == 0 && mLevel != 0) {
            return false;
        }
        
        return true;
    }
    
    public void SetSelectedPosition(int position) {
        mSelectedPosition = position;
    }
    public boolean IsFolder() {
        if (mSelectedPosition == 0 && mLevel != 0) {
            return false;
        }
        
        return true;
    }
    
    public File GetCurrentFolder() {
        return mCurrentFolder;
    }
    
    private void UpdateFolder(int position, int direction) {
        
        if (direction == DIRECTION_REVERS) {
            mLevel--;
            
            // Row 0 maps to the current folder, so its parent is the folder one level up.
            GetFolder(mFolderArray.get(position).getParentFile());
        } else if ( direction == DIRECTION_FORWARD ) {
            mLevel++;
            
            GetFolder(mFolderArray.get(position));
        } else  {
            GetFolder(mCurrentFolder);
        }
    }

    private void GetFolder(File folder) {
        // Both parallel lists are rebuilt from scratch for the new folder, keeping their positions
        // aligned.
        mItemDataList.clear();
        mCurrentFolder = folder;

        mFolderArray = new ArrayList<File>();
        
        if (mLevel != 0) {
            // Entry for moving up to the parent folder
            ItemData itemData = new ItemData(null);
            mItemDataList.add(itemData);
            mFolderArray.add(mCurrentFolder);
        }
        
        // Only visible subfolders are listed. If listFiles returns null, no folder rows are added,
        // which leaves just the up entry when below the root.
        mFileList = mCurrentFolder.listFiles(new DirectoryFileFilter());
        
        if (mFileList != null) {
            // Names sort without regard to case, so "apple" comes before "Banana".
            Arrays.sort(mFileList, new FileNameSort());

            for ( int i = 0; i < mFileList.length; i++) {
                ItemData itemData = new ItemData(mFileList[i].getName());
                mItemDataList.add(itemData);
                mFolderArray.add(mFileList[i]);
            }
        }
        
        if (mCurrentFolderName != null) {
            mCurrentFolderName.SetFile(mCurrentFolder);
            if (mLevel != 0) {
                mCurrentFolderName.Show(true);
            } else {
                mCurrentFolderName.Show(false);
            }
        }
        
        if (mMenuControl != null) {
            if (mLevel != 0) {
                // Menu mode 1 is used below the root and 0 at the root.
                mMenuControl.ChangeMenu(1);
            } else {
                mMenuControl.ChangeMenu(0);
            }
        }

        return;
    }

    private class DirectoryFileFilter implements FileFilter {

        public boolean accept(File pathname) {
            // フォルダ以外は除く
            // 隠しフォルダは除く
            if (!pathname.isDirectory() || pathname.isHidden()) {
                return false;
            }

            return true;
        }

    }

    private class FileNameSort implements Comparator<File> {

        public int compare(File object1, File object2) {
            int ret;
            ret = object1.getName().compareToIgnoreCase(object2.getName());
            
            return ret;
        }

    }

}
