/*
 * Lists at most ten history rows from the bookmarks provider that have visits and a date, newest
 * date first, and returns the tapped row's URL as "extra_url" with RESULT_OK. A long press offers
 * delete. Below API level M, the delete reflectively calls Browser.deleteFromHistory with the
 * row's URL, and the list is requeried afterward on every level. mCur is the cursor shared by
 * getString, the delete handler and the adapter. The row matching the "CurrentLink" extra gets a
 * check mark.
 */
package epson.print;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.lang.reflect.Method;

public class ActivityHistory extends ActivityIACommon implements CommonDefine{
   
    /**
     * "limit 10" is appended to the sort order, so the query returns at most ten rows.
     */
    private static String orderBy = "date DESC limit 10";
    private ListView myListView;
    /**
     * Rows must have a positive visit count and a positive date to count as history.
     */
    private static String whereClause = "visits > 0 AND date > 0";

    private AdapterView.AdapterContextMenuInfo mListItemIndex;
    private static final int Menu_Delete = 1;
    private Cursor mCur;
    private MyCursorAdapter mAdapter;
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
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_history);
        myListView = (ListView) findViewById(R.id.listHistory);

        setActionBar(R.string.str_history, true);
        
        Intent intent = getIntent();
        Bundle mBundle = intent.getExtras();
        if (mBundle != null){
            currentUrl = (String) mBundle.get("CurrentLink");
        }
        
        // The adapter and click listener attach to myListView, so it must be found first.
        getHistories();
        registerForContextMenu(myListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.str_advanced_settings);
        menu.add(0,Menu_Delete , 0, R.string.str_delete);
    }

    /**
     * Only delete is handled, and it goes through a confirmation dialog. The method always returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        mListItemIndex = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (mListItemIndex != null) {
            switch (item.getItemId()) {
                case Menu_Delete:
                    deleteHistory(mListItemIndex.position);
                    break;
                default:
                    break;
            }
        }
        return true;
    }
      
    public String getUrl(int position) {
        String url = getString(1, position);
        return url;
    }

    /**
     * This returns null when mCur is null. Otherwise it moves mCur to the position and reads the
     * column, leaving the cursor there.
     */
    private String getString(int cursorIndex, int position) {

        String string = null;
        if (mCur != null) {

            mCur.moveToPosition(position);
            string = mCur.getString(cursorIndex);

        }
        return string;
    }

    public String getTitle(int position) {
        String title = getString(5, position);
        return title;
    }

    /**
     * When the query returns null, no adapter is set, but the click listener is still attached.
     */
    private void getHistories() {
        String[] proj = new String[] { "title", "url" };
        int[] to = new int[] { R.id.title, R.id.link };
        
        mCur = queryHistory();
      
        if (mCur != null) {
            mAdapter = new MyCursorAdapter(this, R.layout.simple_list_item_2, mCur, proj, to);
           
            myListView.setAdapter(mAdapter);
        
        }
        myListView.setOnItemClickListener(mListener);
    }

    /**
     * Any exception from managedQuery is printed and null is returned.
     */
    Cursor queryHistory() {
        Cursor cursor = null;
        try {
            cursor = managedQuery(Bookmark.BOOKMARKS_URI, Bookmark.HISTORY_PROJECTION, whereClause, null, orderBy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
        
    }
    private void deleteHistory(final int position) {
        final int pos = position;
        new AlertDialog.Builder(this)
        .setCancelable(true)
        .setTitle(R.string.str_delete)
        .setIcon(R.drawable.ic_action_warning)
        .setMessage(getText(R.string.str_delete_warning).toString())
        .setPositiveButton(R.string.str_yes,
                new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {   
                         // The deleteFromHistory method is looked up by reflection, and any
                         // failure in the lookup or the call is only printed. On M and later, no
                         // delete is attempted, and the list is simply requeried.
                         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                             Method mDeleteMd = null;
                             try
                             {
                                 mDeleteMd = Browser.class.getMethod("deleteFromHistory", ContentResolver.class, String.class);
                                 // getUrl reads the row at pos from mCur when "yes" is tapped, not
                                 // when the dialog was opened.
                                 mDeleteMd.invoke(null, getContentResolver(), getUrl(pos));
                             } catch (Exception e)
                             {
                                 e.printStackTrace();
                             }
                         }
                         // The list is requeried and swapped into the adapter so a deleted entry
                         // disappears.
                         mCur = queryHistory();
                         mAdapter.swapCursor(mCur);
                     }
                })
        .setNegativeButton(R.string.str_no, null)
        .setOnKeyListener(new DialogInterface.OnKeyListener() { 
            // Only the search key is consumed, so it cannot act while the dialog is open.
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
            {
                return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH;
            }
        }).show();
    }
    
    /**
     * The launching intent is returned with RESULT_OK and the row's URL under "extra_url", and
     * then the activity finishes.
     */
    private void loadUrl(int position) {
        Intent newIntent = getIntent();
        setResult(RESULT_OK, newIntent);
        
        newIntent.putExtra("extra_url", getUrl(position));
        finish();
    }

    /**
     * This binds the title and link from the cursor and marks the row whose link matches
     * currentUrl.
     */
    public class MyCursorAdapter extends SimpleCursorAdapter {

        private Context mContext;
        private int mLayout;
        private int mTitleIndex;
        private int mLinkIndex;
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

            mTitleDisplay = to[0];
            mLinkDisplay = to[1];

        }

        /**
         * A recycled view is reused, the cursor is moved to the position, and the check mark is
         * shown only when the link equals currentUrl ignoring case.
         */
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
