/*
 * Lets the user pick a folder under external storage and returns its absolute path under
 * "SELECT_Folder". When runtime permissions apply, it asks for the media permission first.
 * FolderInformation is built only once access is granted, either right away or through
 * onActivityResult with request code 1. A tap on a row moves FolderInformation into that folder or
 * its parent, then posts MSG_UPDATE_LIST_VIEW to the static handler, which rebuilds the list view.
 * The OK menu item finishes with the current folder.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import epson.common.Utils;
import epson.print.ActivityIACommon;
import epson.print.ActivityRequestPermissions;
import epson.print.R;
import epson.print.Util.ViewUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FolderSelectActivity extends ActivityIACommon implements
        View.OnClickListener {
    private static final int MSG_UPDATE_LIST_VIEW = 901;
    /**
     * Static so the static handler can reach the live activity. mFolderSelectActivity is set in
     * onCreate and read by the handler.
     */
    private static WeakReference<Activity> mActivity;
    private static FolderSelectActivity mFolderSelectActivity;
    private String mRootFolder = null;
    private ListView mListView = null;
    FolderInformation mFolderInformation = null;
    private LinearLayout mFolderSelectBase = null;
    private LinearLayout mFolderSelectCurrent = null;
    private TextView mFolderSelectText = null;
    private MenuControl mMenuControl = null;
    private ArrayList<ItemData> mItemDataList = null;
    private ItemDataAdapter mItemDataAdapter = null;

    /**
     * Forwards messages to whichever activity onCreate stored last, and drops them while none is
     * set.
     */
    private static Handler mHandler = new Handler(Utils.getAppropriateLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mFolderSelectActivity != null) {
                mFolderSelectActivity.executeMessage(msg);
            }
        }
    };

    
    AdapterView.OnItemClickListener listViewListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            mFolderInformation.UpdateFolder(position);
            // UpdateFolder has already invalidated the adapter; this message rebuilds the ListView
            // itself on the handler's looper.
            FolderSelectActivity.mHandler.sendEmptyMessage(MSG_UPDATE_LIST_VIEW);

        }
    };

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_select);
        setActionBar(R.string.folder_selector_title, true);
        ViewUtils.setWindowInsets(this);

        mActivity = new WeakReference<>(this);
        mFolderSelectActivity = (FolderSelectActivity)mActivity.get();

        mFolderSelectBase = (LinearLayout) findViewById(R.id.folder_select_base);
        mFolderSelectCurrent = (LinearLayout) findViewById(R.id.folder_select_current);
        mFolderSelectText = (TextView) findViewById(R.id.folder_select_text);
        
        mMenuControl = new MenuControl(this, 1);

        // Browsing starts at the external storage root, which FolderInformation treats as level 0.
        mRootFolder = Environment.getExternalStorageDirectory()
                .getAbsolutePath();

        mItemDataList = new ArrayList<ItemData>();
        mItemDataAdapter = new ItemDataAdapter(this, 0, mItemDataList);

        // Attaches a list over the still-empty item list, so the screen has a list view before any
        // permission answer arrives.
        updateListView();

        // Without runtime permissions, access is assumed and the folder is read at once.
        if (!ActivityRequestPermissions.isRuntimePermissionSupported()) {
            initFolder();
            return;
        }

        // Request Permission
        String[] mediaPermission = Utils.getMediaPermission();
        String permission = mediaPermission[0];
        // Two titles and two messages are passed to ActivityRequestPermissions, and both titles
        // are the same string.
        String[] title = {
                getString(R.string.permission_dialog_title),
                getString(R.string.permission_dialog_title)
        };
        String[] message = {
                ActivityRequestPermissions.DialogParameter.setMessage2(this, getString(R.string.permission_dialog_message_storage)),
                ActivityRequestPermissions.DialogParameter.setMessage3A(
                        this,
                        getString(R.string.permission_dialog_message_storage),
                        getString(R.string.permission_function_storage))
        };

        ActivityRequestPermissions.Permission permitem = new ActivityRequestPermissions.Permission(
                permission, title, message);

        if (!ActivityRequestPermissions.checkPermission(this, mediaPermission)) {
            // Request code 1 matches the case handled in onActivityResult.
            ActivityRequestPermissions.requestPermission(this, permitem, 1);
        } else {
            // Permission already granted.
            initFolder();
        }
    }

    void initFolder() {
        try {
            CurrentFolderName currentFolderName = new CurrentFolderName(mFolderSelectCurrent, mFolderSelectText);
            mFolderInformation = new FolderInformation(mRootFolder, 0, mItemDataAdapter,
                    mItemDataList, currentFolderName, mMenuControl);
    
            mFolderInformation.UpdateFolder();
        } catch (NullPointerException e) {
            this.setResult(1, null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
        super.onActivityResult(_requestCode, _resultCode, _data);
        switch (_requestCode) {
            case 1:
                // Any result other than RESULT_OK means the permission was refused, so the screen
                // closes as canceled.
                boolean isNotPermitted = (_resultCode != Activity.RESULT_OK);
                if (isNotPermitted) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                } else {
                    initFolder();
                }
                break;

            default:
                break;
        }
    }

    private void executeMessage(Message msg) {
        switch(msg.what) {
        case MSG_UPDATE_LIST_VIEW:
            updateListView();
            break;
        }
    }
    
    private void updateListView() {
        // Removes the previous ListView, if it is attached, before adding a new one, so the base
        // layout never holds two lists. The new list reuses the same adapter and click listener.
        for (int i = 0; i < mFolderSelectBase.getChildCount(); i++) {
            if (mFolderSelectBase.getChildAt(i).equals(mListView)) {
                mFolderSelectBase.removeView(mListView);
                break;
            }
        }
        mListView = new ListView(this);
        mListView.setAdapter(mItemDataAdapter);
        mListView.setOnItemClickListener(listViewListener);
        mFolderSelectBase.addView(mListView);
    }

    
    /**
     * MenuControl fills the menu, and returning true lets it be displayed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenuControl.CreateMenu(menu);
        return true;
    }

    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.ok:
            onActionbarMenuidOkClicked(null);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public void onActionbarMenuNewClicked(View v) {
        
    }

    public void onActionbarMenuidOkClicked(View v) {
        // Returns the folder currently shown, not the row last tapped.
        File file = mFolderInformation.GetCurrentFolder();
        Intent intent = new Intent();
        intent.putExtra("SELECT_Folder", file.getAbsolutePath());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    @Override
    public void onClick(View v) {

    }
    
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ListView listView = (ListView) v;

        // Menu items are added only when the long-pressed row is not the up entry.
        // FolderItemLongClickListener records that row.
        if (mFolderInformation.IsFolder()) {
            menu.add(0, 0, 0, "選択");
            menu.add(0, 1, 0, "削除");
        }
    }
    
    public boolean onContextItemSelected(MenuItem item) {
        // Every context item is reported as handled by returning true.
        item.getItemId();
        return true;
    }
}
