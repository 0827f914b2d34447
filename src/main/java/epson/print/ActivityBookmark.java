/*
 * Shows the provider rows whose bookmark flag is nonzero, newest first, and hands the tapped row's
 * URL back to the caller as "extra_url" with RESULT_OK. A long press opens a context menu to
 * delete a row or to edit its title and URL in a dialog. The shared cursor mResults is moved by
 * getRow, getString, updateRow, checkData and forceUpdate, and it is replaced by a fresh query
 * after each write. mCr is assigned only in onContextItemSelected, and both the delete and the
 * edit writes go through it. The row whose URL matches the "CurrentLink" extra gets a check mark.
 */
package epson.print;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ActivityBookmark extends ActivityIACommon implements
        View.OnCreateContextMenuListener,CommonDefine,View.OnClickListener{
    /**
     * These item ids are added in onCreateContextMenu and matched against getItemId in
     * onContextItemSelected.
     */
    private static final int Menu_Delete = 1;
    private static final int Menu_Edit_Bookmark = 3;
    private EditText name;
    private EditText location;
    private Button mClearText;
    /**
     * This holds the menu info from the last context item selection; its position is the list row
     * the delete or edit acts on.
     */
    private AdapterView.AdapterContextMenuInfo mListItemIndex;
    /**
     * This is set in onContextItemSelected, and every delete, update and insert on the bookmarks
     * URI runs through it.
     */
    private ContentResolver mCr = null;
    private ListView mListView;
    private MyCursorAdapter mAdapter;
    /**
     * This cursor comes from queryBoolMark and is shared with the adapter; after a delete or an
     * edit it is replaced by a new query.
     */
    private Cursor mResults;
    /**
     * This comes from the "CurrentLink" extra and stays null when the intent has no extras; the
     * adapter compares each row's URL against it ignoring case.
     */
    private String currentUrl;
    
    /**
     * Tapping a row closes the screen and returns that row's URL.
     */
    private AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            loadUrl(position);
        }
    };
    
    /**
     * The layout must be set before the list view is looked up, and getBookmarks needs mListView
     * to attach its adapter and click listener.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_bookmark);
       
        mListView = (ListView) findViewById(R.id.listBookmark);
        
        setActionBar(R.string.str_bookmark, true);
        
        Intent intent = getIntent();
        Bundle mBundle = intent.getExtras();
        if (mBundle != null){
            // This stays null if the extras lack the key.
            currentUrl = (String) mBundle.get("CurrentLink");
        }
        
        getBookmarks();
        registerForContextMenu(mListView);
        
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.str_advanced_settings);
        menu.add(0,Menu_Delete , 0, R.string.str_delete);
        menu.add(0, Menu_Edit_Bookmark, 0, R.string.str_edit_bookmark);
    }

    /**
     * Delete goes through a confirmation dialog. Edit builds a dialog prefilled from getRow and
     * writes the result through updateRow. The method always returns true, so the selection is
     * treated as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        
        mListItemIndex = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        mCr = getContentResolver();
        if (mListItemIndex != null) {
            switch (item.getItemId()) {
                case Menu_Delete:
                    deleteBookmark(mListItemIndex.position);
                    break;
                case Menu_Edit_Bookmark:
                    // getRow moves mResults to this position and copies column 5 as the title,
                    // column 1 as the URL and column 0 as the id. It returns an empty Bundle when
                    // mResults is null.
                    final Bundle mMap = getRow(mListItemIndex.position);
                    final String oldTitle = mMap.getString("title");
                    final String oldUrl = mMap.getString("url");
                    
                    LayoutInflater factory = LayoutInflater.from(this);
                    final View textEntryView = factory.inflate(R.layout.edit_bookmark, null);
                    mClearText = (Button) textEntryView.findViewById(R.id.clear_title_btn);
                    mClearText.setOnClickListener(this);
                    name = (EditText) textEntryView
                            .findViewById(R.id.name);
                    if (name.getText().toString().length() > 0) {
                        mClearText.setVisibility(View.VISIBLE);
                    }
                    // When the field loses focus, the caret goes back to the start so the
                    // beginning of a long title stays visible.
                    name.setOnFocusChangeListener(new View.OnFocusChangeListener() {                       
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                name.extendSelection(0);
                                name.setSelection(0);
                                
                            }
                        }
                    });
                    location = (EditText) textEntryView
                            .findViewById(R.id.location);
                    name.setText(oldTitle);
                    location.setText(oldUrl);
                   
                    // show() returns the built dialog so that its Save button can be fetched
                    // below.
                    final AlertDialog editBookmarkDialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.bookmark).setTitle(
                            R.string.str_edit_bookmark).setView(textEntryView)
                            .setCancelable(true)
                            .setPositiveButton(
                                    R.string.str_save,
                                    new DialogInterface.OnClickListener() {
                                        // mMap still carries the original id from getRow. Only the
                                        // title and URL are overwritten here, so updateRow can
                                        // find the same row again.
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            String newName = name.getText()
                                                    .toString();
                                            String newUrl = location.getText()
                                                    .toString();
                                            mMap.putString("title", newName);
                                            mMap.putString("url", newUrl);
                                            updateRow(mMap);
                                        }
                                    })
                            .setNegativeButton(R.string.str_cancel, 
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int whichButton
                                                        ){
                                        }                               
                                    }
                                )
                            .show();
                    // Only the search key is consumed, so it cannot act while the dialog is open.
                    // Every other key gets normal handling.
                    editBookmarkDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
                        {
                            return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH;
                        }
                    });
                    // The positive button exists only after show(), which is why this lookup
                    // follows it.
                    final Button editBookmark = editBookmarkDialog
                            .getButton(DialogInterface.BUTTON_POSITIVE);
                    // After prefilling, a nonempty title shows the clear button.
                    if (name.getText().toString().length() > 0){
                        mClearText.setVisibility(View.VISIBLE);
                    }
                    // An empty title hides the clear button and disables Save, so a blank title
                    // cannot be saved. For example, tapping the clear button sets the text to "",
                    // which disables Save until a character is typed.
                    name.addTextChangedListener(new TextWatcher() {

                        public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
                        }

                        public void beforeTextChanged(CharSequence s,
                                int start, int count, int after) {
                        }

                        public void afterTextChanged(Editable s) {

                            if (name.getText().toString().length() > 0) {
                               
                                mClearText.setVisibility(View.VISIBLE);
                                editBookmark.setEnabled(true);
                            } else {
                         
                                mClearText.setVisibility(View.GONE);
                                editBookmark.setEnabled(false);
                            }
                        }

                    });

                    break;
                default:
                    break;
            }
        }
        return true;
    
    }
    /**
     * On "yes", this reads the row at the given position from the adapter's cursor. Depending on
     * column 2, it either deletes the row or only clears its bookmark flag. Then it requeries.
     */
    public void deleteBookmark(final int position) 
    {
        final int pos = position;
        new AlertDialog.Builder(this)
                .setTitle(R.string.str_delete)
                .setCancelable(true)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(getText(R.string.str_delete_warning).toString())
                .setPositiveButton(R.string.str_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Cursor cur = mAdapter.getCursor();                                
                                cur.moveToPosition(pos);
                                
                                // If column 2 is 0, the row is removed outright. Otherwise the
                                // bookmark flag is set to 0, so the row stays but no longer
                                // matches "bookmark != 0". If the update changes no rows (a count
                                // of 0 or less), the throw sends control to the delete in the
                                // catch block. An IllegalArgumentException from the provider does
                                // the same.
                                if (cur.getInt(2) == 0)
                                {
                                    mCr.delete(ContentUris.withAppendedId(Bookmark.BOOKMARKS_URI, cur.getLong(0)), null, null);
                                }else
                                {
                                    try
                                    {
                                        ContentValues p = new ContentValues();
                                        p.put("bookmark", 0);
                                        int id = mCr.update(ContentUris.withAppendedId(Bookmark.BOOKMARKS_URI, cur.getLong(0)), p,null, null);
                                        if (id <= 0)
                                        {
                                            throw new IllegalArgumentException();
                                        }
                                    }
                                    catch(IllegalArgumentException e)
                                    {
                                        mCr.delete(ContentUris.withAppendedId(Bookmark.BOOKMARKS_URI, cur.getLong(0)), null, null);
                                    }
                                }
                                
                                // The list is requeried and the new cursor is swapped into the
                                // adapter so the removed row disappears.
                                mResults = queryBoolMark();
                                mAdapter.swapCursor(mResults);
                            }
                        })
                .setNegativeButton(R.string.str_no, null)
                .setOnKeyListener(new DialogInterface.OnKeyListener() { 
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
                    {
                        return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH;
                    }
                }).show();
    }

    /**
     * Column 5 of the shared cursor is read as the title.
     */
    public String getTitle(int position) {
        String title = getString(5, position);
        return title;
    }

    public String getUrl(int position) {
        String url = getString(1, position);
        return url;
    }

    /**
     * This moves the shared cursor to the position before reading the column and leaves it there
     * for later readers.
     */
    private String getString(int cursorIndex, int position) {

        if (mResults != null) {

            mResults.moveToPosition(position);

        }
        return mResults.getString(cursorIndex);
    }
    /**
     * Each call builds a new adapter that maps "title" to R.id.title and "url" to R.id.link. If
     * the query returns null, the list keeps its old adapter. The click listener is attached in
     * either case.
     */
    private void getBookmarks() 
    {
        String[] proj = new String[] { "title", "url" };
        int[] to = new int[] { R.id.title, R.id.link };
        
        mResults = queryBoolMark();
        if (mResults != null) {
            mAdapter = new MyCursorAdapter(this, R.layout.simple_list_item_2, mResults, proj, to);
            mListView.setAdapter(mAdapter);
        }
        mListView.setOnItemClickListener(mListener);
    }
    
    /**
     * Only rows with a nonzero bookmark flag are returned, most recently created first.
     * managedQuery ties the cursor to the activity's lifecycle. Any exception is printed and null
     * is returned.
     */
    Cursor queryBoolMark() {
        String orderBy = "created DESC";
        String whereClause = "bookmark != 0";
        Cursor cursor = null;
        try {
            cursor = managedQuery(Bookmark.BOOKMARKS_URI, Bookmark.HISTORY_PROJECTION, whereClause, null, orderBy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    
    /**
     * The launching intent is returned with RESULT_OK and the row's URL under "extra_url", and
     * then the activity finishes.
     */
    private void loadUrl(int position) 
    {
        Intent newIntent = getIntent();
        setResult(RESULT_OK, newIntent);
        
        newIntent.putExtra("extra_url", getUrl(position));
        finish();
    }
    /**
     * This finds the row with the edited id in mResults and returns without writing if the row is
     * gone. Only changed fields are put into the values. For example, if the title changes from
     * "A" to "B" and the URL is unchanged, the values hold only title "B". With no changes,
     * nothing is written.
     */
    private void updateRow(Bundle map) 
    {
        // There has been a click on the OK edit button in the dialog.
        // Update the database with new values.

        if (mResults != null) {
            int id = map.getInt("id");
            int position = -1;
            // We need to find the cursor row corresponding to the given id.
            mResults.moveToFirst();
            while (!mResults.isAfterLast()) {
                if (mResults.getInt(0) == id) {
                    position = mResults.getPosition();
                    break;
                }
                mResults.moveToNext();

            }
            if (position < 0) {
                return;
            }
            mResults.moveToPosition(position);
            ContentValues values = new ContentValues();
            String title = map.getString("title");
            if (!title.equals(mResults.getString(5))) {
                values.put("title", title);
            }
            String url = map.getString("url");
            if (!url.equals(mResults.getString(1))) {
                values.put("url", url);
            }

            if (values.size() > 0) {
                // The update targets the row by _id. Unless the count is -1, the list is reloaded
                // and checked. If no row now has both the new title and the new URL, forceUpdate
                // replaces the row and the list is reloaded again.
                int count = mCr.update(Bookmark.BOOKMARKS_URI, values, "_id = " + id, null);
                if (count == -1) {
                    // do nothing
                } else {
                    getBookmarks();
                    if (checkData(title, url) == false) {
                        forceUpdate(id, title, url);
                        getBookmarks();

                    }
                }
            }
        }
    }
    /**
     * This scans the whole cursor and returns true at the first row whose title (column 5) and URL
     * (column 1) both equal the given values exactly. A different row with the same pair also
     * counts.
     */
    private boolean checkData(String title, String url) 
    {
        // return true if there is exactly what we want there
        mResults.moveToFirst();
        while (!mResults.isAfterLast()) {
            if ((title.equals(mResults.getString(5)) && url.equals(mResults
                    .getString(1)))) {
                return true;
            }
            mResults.moveToNext();
        }
        return false;

    }
    /**
     * This finds the old id in the current cursor. It inserts a new bookmark row that copies
     * column 2 as visits, column 3 as date and column 6 as the favicon, with created set to now so
     * it sorts first under "created DESC". Then it deletes the old id. If the id is not found,
     * nothing is written.
     */
    private void forceUpdate(int old_id, String title, String url) 
    {
        // Replaces the row by a newly inserted one with the new values
        int position = -1;
        mResults.moveToFirst();
        while (!mResults.isAfterLast()) {
            if ((mResults.getInt(0) == old_id)) {
                position = mResults.getPosition();
                break;
            }
            mResults.moveToNext();

        }

        if (position >= 0) {
            ContentValues values = new ContentValues();
            values.put("created", System.currentTimeMillis());
            values.put("title", title);
            values.put("url", url);
            values.put("bookmark", 1);
            values.put("visits", mResults.getInt(2));
            values.put("date", mResults.getLong(3));
            values.put("favicon", mResults.getBlob(6));

            mCr.insert(Bookmark.BOOKMARKS_URI, values);

            mCr.delete(Bookmark.BOOKMARKS_URI, "_id = " + old_id, null);
        }
    }
    
    /**
     * The returned Bundle keys "title", "url" and "id" are the ones updateRow reads back.
     */
    public Bundle getRow(int position) {
        Bundle map = new Bundle();
        if (mResults != null) {
            mResults.moveToPosition(position);
            String url = mResults.getString(1);
            map.putString("title", mResults.getString(5));
            map.putString("url", url);
            map.putInt("id", mResults.getInt(0));
        }
        return map;
    }
    /**
     * Emptying the title triggers the text watcher, which hides this button and disables Save.
     */
    public void onClick(View v) {
        switch (v.getId()) {  
        case R.id.clear_title_btn:
            name.setText("");
            break;
        }  
    }
    
    /**
     * getView does all the binding itself: the title, the link, and a check mark for the row
     * matching currentUrl.
     */
    public class MyCursorAdapter extends SimpleCursorAdapter {

        private Context mContext;
        private int mLayout;
        private int mTitleIndex;
        private int mLinkIndex;
        private String bookmarkList;
        private int mTitleDisplay;
        private int mLinkDisplay;

        public MyCursorAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.mContext = context;
            this.mLayout = layout;

            /*
             * Get indexes for the 2 columns of interest
             */
            this.mTitleIndex = getCursor().getColumnIndex(from[0]);
            this.mLinkIndex = getCursor().getColumnIndex(from[1]);

            // from and to must each have at least two entries, in the same order, since index 0 is
            // the title and index 1 is the link.
            mTitleDisplay = to[0];
            mLinkDisplay = to[1];

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          
            View display = convertView;
            /*
             * If no View passed in, then create one
             */
            if (display == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                display = inflater.inflate(mLayout, null);
            }

            getCursor().moveToPosition(position);

            String bookmarkTitle = getCursor().getString(this.mTitleIndex);
            String bookmarkLink = getCursor().getString(this.mLinkIndex);
           
            TextView title = (TextView) display.findViewById(this.mTitleDisplay);
            TextView link = (TextView) display.findViewById(this.mLinkDisplay);
            title.setText(bookmarkTitle);
            link.setText(bookmarkLink);
            
            ImageView checked = (ImageView) display.findViewById(R.id.icon_check_mark);
           
            if (currentUrl != null && currentUrl.equalsIgnoreCase(bookmarkLink)) {
                checked.setVisibility(View.VISIBLE);
            } else {
                checked.setVisibility(View.GONE);
            }

            return display;

        }

    }
}
