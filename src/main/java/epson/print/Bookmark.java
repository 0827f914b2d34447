/*
 * Reads and writes the browser bookmarks content provider so that pages can be recorded as visited
 * history and saved as bookmarks. isBookmark checks a URL against bookmarked rows, and
 * updateVisitedHistory either bumps an existing row or inserts a new one after truncateHistory
 * trims the oldest plain history rows through deleteHistoryWhere. addBookmark looks up rows for
 * the same address through getVisitedLike. It then uses condCopyFromHistory to choose between
 * copying a history row into a new bookmark, refreshing the creation time of a row with the same
 * title, or inserting a fresh bookmark.
 */
package epson.print;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Browser;
import android.provider.Browser.BookmarkColumns;
import android.webkit.WebIconDatabase;

import java.util.ArrayList;
import java.util.Date;

public class Bookmark {
    public static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");
    /**
     * The *_INDEX constants and the literal column positions read from cursors below (1, 2, 3, 5,
     * 6) depend on this order, so reordering it changes what those reads return.
     */
    public static final String[] HISTORY_PROJECTION = new String[] {
        BaseColumns._ID, // 0
        "url", // 1
        "visits", // 2
        "date", // 3
        "bookmark", // 4
        "title", // 5
        "favicon" // 6
    };
    public static final int HISTORY_PROJECTION_BOOKMARK_INDEX = 4;
    public static final int HISTORY_PROJECTION_URL_INDEX = 1;
    public static final int HISTORY_PROJECTION_VISITS_INDEX = 2;
    private static final int MAX_HISTORY_COUNT = 150;  // Maximum number of history items.
    /**
     * Also used to read _id from HISTORY_PROJECTION cursors, which works because both projections
     * put _ID at position 0.
     */
    public static final int TRUNCATE_HISTORY_PROJECTION_ID_INDEX = 0;
    /**
     * Number of oldest plain history rows truncateHistory removes once the MAX_HISTORY_COUNT cap
     * is reached.
     */
    public static final int TRUNCATE_N_OLDEST = 5;
    public static final String[] TRUNCATE_HISTORY_PROJECTION =
            new String[] { BaseColumns._ID, "date" };
    /**
     * Returns true when any bookmarked row's URL equals url ignoring case. isBookmarkEmpty needs
     * at least one slot; element 0 is set to whether no bookmark rows were found, but only when
     * the query returns a cursor, otherwise it keeps its old value and false is returned.
     */
    public static boolean isBookmark(String url, Activity activity, Boolean[] isBookmarkEmpty){
        ArrayList<String> mArrayHistory = new ArrayList<String>();
        String where = BookmarkColumns.BOOKMARK + " != 0";
        String sort = BookmarkColumns.CREATED + " DESC";
        IprintStrictMode.StrictModeInterface mStrictMode = IprintStrictMode.getStrictMode();
        mStrictMode.permitAll();
        
        // managedQuery ties the cursor to the activity's lifecycle, which is why it is never
        // closed in this method.
        Cursor mCur = activity.managedQuery(Browser.BOOKMARKS_URI, Browser.HISTORY_PROJECTION, where,
                null, sort);
        mStrictMode.restoreStatus();	
        if(mCur != null){        	
	        mCur.moveToFirst();
	        if(mCur.moveToFirst() && mCur.getCount() >0){
	            while(mCur.isAfterLast() == false){
	                String bookmark = mCur.getString(1);
	                // Inserting at index 0 reverses the newest-created-first order; the order does
	                // not affect the case-insensitive match below.
	                mArrayHistory.add(0, bookmark);
	                mCur.moveToNext();
	            }                
	        }
	        
	        if(mArrayHistory.size() >0){
	        	isBookmarkEmpty[0] = false;
	        }else{
	        	isBookmarkEmpty[0] = true;
	        }
	        
	        for(int i = 0 ; i < mArrayHistory.size() ; i++){
	            if(mArrayHistory.get(i).toLowerCase().equals(url.toLowerCase())){
	                return true;
	            }
	        }
        }
        return false;
    }
    
    /**
     * Records a visit to url. When a row with this exact URL exists, its date always becomes now
     * and its visits go up by one only if real is true. Otherwise a new plain history row is
     * inserted with visits 1 or 0. An IllegalStateException from the provider is swallowed, so the
     * call can silently do nothing.
     */
    public static void updateVisitedHistory(Activity activity, ContentResolver cr,  
            String url, String title, boolean real) {
        
        long now = new Date().getTime();
        try {
             // Search for this url in the database.
            StringBuilder queryBuilder  = new StringBuilder();
            queryBuilder.append(BookmarkColumns.URL);
            queryBuilder.append(" = ");
            // Escaping turns the URL into a quoted SQL literal, so quotes inside it cannot break
            // the exact-match clause.
            DatabaseUtils.appendEscapedSQLString(queryBuilder, url);
            
            Cursor c = cr.query(BOOKMARKS_URI, HISTORY_PROJECTION, queryBuilder.toString(),
                    null, null);
            if(c != null){
	            // If this history item exists, update the visited count and
	            // last access time.
	            if (c.moveToFirst()) {
	                ContentValues map = new ContentValues();
	                if (real) {
	                    map.put(HISTORY_PROJECTION[HISTORY_PROJECTION_VISITS_INDEX],
	                            c.getInt(HISTORY_PROJECTION_VISITS_INDEX) + 1);
	                }
	                map.put(BookmarkColumns.DATE, Long.valueOf(now));
	                // The _id is read through the truncate index constant, which is valid here
	                // because _ID is also column 0 of HISTORY_PROJECTION.
	                cr.update(BOOKMARKS_URI, map, BookmarkColumns._ID + " = "
	                        + c.getInt(TRUNCATE_HISTORY_PROJECTION_ID_INDEX), null);
	            } else {
	                // Remove old history items to limit database size.
	                truncateHistory(activity, cr);
	                
	                // Insert a new history item.
	                ContentValues map = new ContentValues();
	                map.put(BookmarkColumns.URL, url);
	                map.put(BookmarkColumns.VISITS, Integer.valueOf(real ? 1 : 0));
	                map.put(BookmarkColumns.DATE, Long.valueOf(now));
	                map.put(BookmarkColumns.BOOKMARK, Integer.valueOf(0));
	                map.put(BookmarkColumns.TITLE, title);
	                map.put(BookmarkColumns.CREATED, Integer.valueOf(0));
	                cr.insert(BOOKMARKS_URI, map);
	            }
	            // Hands the cursor to the activity to be closed with its lifecycle instead of
	            // closing it here.
	            activity.startManagingCursor(c);
            }
        } catch (IllegalStateException e) {
        }
    }
    /**
     * Keeps plain history (bookmark = 0) under the cap. Rows are sorted by date ascending, so the
     * first ones are the oldest. For example, with 152 such rows the first 5 are deleted one by
     * one, leaving 147 before the caller inserts its new row. Below 150 rows nothing is removed.
     */
    static final void truncateHistory(Activity activity,ContentResolver cr) {
        try{

            Cursor cursor = cr.query(BOOKMARKS_URI, TRUNCATE_HISTORY_PROJECTION, 
                                    BookmarkColumns.BOOKMARK + " = 0" , null, BookmarkColumns.DATE);
            
            if(cursor.moveToFirst() && cursor.getCount() >= MAX_HISTORY_COUNT){
                for(int i=0 ; i < TRUNCATE_N_OLDEST ; i++) {
                    String where = BookmarkColumns._ID  + " = "
                            + cursor.getInt(TRUNCATE_HISTORY_PROJECTION_ID_INDEX);
                    deleteHistoryWhere(activity,cr, where);
                    if (cursor.moveToNext() == false) {
                        break;
                    }
                }
            }
            activity.startManagingCursor(cursor);
            
        }
        catch(IllegalStateException e){
            return;        
        }
    }
    
    /**
     * Removes history matching whereClause while keeping bookmarks. Matching bookmark rows only
     * get visits and date reset to 0, while matching plain rows have their favicon released from
     * WebIconDatabase and are then deleted. A null whereClause matches every row, but the delete
     * still spares bookmarks.
     */
    static final void deleteHistoryWhere(Activity activity,ContentResolver cr,String whereClause) {
        try{
            Cursor c = cr.query(BOOKMARKS_URI, HISTORY_PROJECTION, whereClause, null, null);
            if (c.moveToFirst() == false) {
                activity.startManagingCursor(c);
                return;
            }
            WebIconDatabase iconDb = WebIconDatabase.getInstance();
            StringBuffer urlSet = new StringBuffer();
            boolean firstTime = true;
            do {
                String url = c.getString(HISTORY_PROJECTION_URL_INDEX);
                // Only a value of exactly 1 counts as a bookmark here, while the delete below
                // spares any row whose bookmark column is non-zero.
                boolean bookmark = (c.getInt(HISTORY_PROJECTION_BOOKMARK_INDEX) == 1);
                // If it is a bookmark, only delete the visited history
                if (bookmark) {
                    // Builds an OR-joined id condition; for example, bookmark rows 7 and 9 give "(
                    // _id = 7 ) OR ( _id = 9 )". firstTime stays true until the first bookmark row
                    // is seen.
                    if (firstTime) {
                        firstTime = false;
                    } else {
                        urlSet.append(" OR ");
                    }
                    urlSet.append("( ");
                    urlSet.append(BookmarkColumns._ID);
                    urlSet.append(" = ");
                    urlSet.append(c.getInt(0));
                    urlSet.append(" )");
                } else {
                    iconDb.releaseIconForPageUrl(url);
                }
            } while (c.moveToNext());            
            activity.startManagingCursor(c);
            // Runs only when at least one bookmark row matched, so urlSet holds at least one id
            // condition.
            if (!firstTime) {
                ContentValues values = new ContentValues();
                values.put(BookmarkColumns.VISITS, 0);
                values.put(BookmarkColumns.DATE, 0);
                cr.update(BOOKMARKS_URI, values, urlSet.toString(), null);
            }
            // For example, the whereClause "_id = 12" from truncateHistory gives "bookmark = 0 AND
            // _id = 12".
            String deleteWhere = "bookmark = 0";  // Delete non-bookmark rows only
            if (whereClause != null) {
                deleteWhere = deleteWhere + " AND " + whereClause;
            }
            cr.delete(BOOKMARKS_URI, deleteWhere, null);
        }
        catch(IllegalStateException e)
        {
            return;
        }
    }
    /**
     * Decides whether a new bookmark should be copied from an existing history row. It returns
     * false at once when a bookmark row already has this title, leaving the cursor on that row,
     * and also returns false when no plain history row exists. Otherwise it returns true with the
     * cursor moved to the last history row in cursor order, which addBookmark then reads.
     */
    private static boolean condCopyFromHistory(Cursor cursor, String title)
    {
    	boolean bHEadCopy = false;
    	int history_idx = -1;
    	int index=0;
    	
    	if(cursor.moveToFirst())
    	{
    		do
    		{
    			// Any non-zero bookmark value sends the row to the title check instead.
    			if(cursor.getInt(HISTORY_PROJECTION_BOOKMARK_INDEX) == 0)
    			{
    				history_idx = index;
    			}
    			else //get BookMark
    			{
    				String bookmarkTitle    = cursor.getString(5);
    				if(bookmarkTitle.equals(title))
    					return false;
    			}
    			index++;
    		}while(cursor.moveToNext());
    		
    		if(history_idx !=-1)
    		{
    			cursor.moveToPosition(history_idx);
    			bHEadCopy = true;
    		}
    	}
    	
    	return bHEadCopy;
    }
    /**
     * Saves url under title as a bookmark in one of three ways, chosen by condCopyFromHistory and
     * then a title search. The cursor from getVisitedLike is closed in finally; an
     * IllegalStateException is printed and ends the call.
     */
    public static void addBookmark(ContentResolver cr,String url,String title) {

        Cursor match = null;

        long now = new Date().getTime();
        ContentValues map = new ContentValues();

        try {
	            match = getVisitedLike(cr,url);
	            if (condCopyFromHistory(match,title)) {
					
	            	map.put(BookmarkColumns.CREATED, Long.valueOf(now));
	                map.put(BookmarkColumns.TITLE, title);
	                map.put(BookmarkColumns.BOOKMARK, Integer.valueOf(1));
	                map.put(BookmarkColumns.URL,url);
	                // Positions 2, 3 and 6 are visits, date and favicon in HISTORY_PROJECTION,
	                // read from the history row that condCopyFromHistory left selected.
	                map.put(BookmarkColumns.VISITS, match.getInt(2));
	                map.put(BookmarkColumns.DATE, match.getLong(3));
	                map.put(BookmarkColumns.FAVICON, match.getBlob(6));
	                cr.insert(Browser.BOOKMARKS_URI, map);
	            }
	            else {
                int num = match.getCount();
                Boolean isBookmarked = false;
                // Scans every matching row in order, bookmark or history, and for the first whose
                // title equals title updates only its created time, leaving its URL and other
                // columns as they were.
                for (int i = 0 ; i < num ; i++) {
                    match.moveToPosition(i);
                    String bookmarkTitle    = match.getString(5);
                    if(bookmarkTitle.equals(title))
                    {
                        map.put(BookmarkColumns.CREATED, Long.valueOf(now));
                        cr.update(Browser.BOOKMARKS_URI, map, "_id = "+ match.getInt(0),null);
                        isBookmarked = true;
                        break;
                    }
                }
                if(isBookmarked == false)
                {
	                map.put(BookmarkColumns.TITLE, title);
	                map.put(BookmarkColumns.URL,url);
	                map.put(BookmarkColumns.CREATED, Long.valueOf(now));
	                map.put(BookmarkColumns.BOOKMARK, Integer.valueOf(1));
	                map.put(BookmarkColumns.DATE, Integer.valueOf(0));
	                int visits = 0;
	                // After the loop without a match, the cursor sits on the last row, so visits
	                // start from that row's count plus 3. For example, 2 visits gives 5, and no
	                // matching rows gives 3.
	                if(num > 0)
	                	visits = match.getInt(2);
	                map.put(BookmarkColumns.VISITS,visits+3);
	                cr.insert(Browser.BOOKMARKS_URI, map);
                }
            }
        }catch(IllegalStateException e){
            e.printStackTrace();
            return;
        } finally {
            if(match!=null)
            match.close();
        }        
    }

    private final static  Cursor getVisitedLike(ContentResolver cr,String url) {
        boolean secure = false;
        String compareString = url;
        if (compareString.startsWith("http://")) {
            compareString = compareString.substring(7);
        } else if (compareString.startsWith("https://")) {
            compareString = compareString.substring(8);
            secure = true;
        }
        if (compareString.startsWith("www.")) {
            compareString = compareString.substring(4);
        }
        StringBuilder whereClause = new StringBuilder();
        
        if (secure) {
            whereClause.append(BookmarkColumns.URL);
            whereClause.append(" = ");
            DatabaseUtils.appendEscapedSQLString(whereClause, "https://" + compareString);
            addOrUrlEquals(whereClause);
            DatabaseUtils.appendEscapedSQLString(whereClause, "https://www." + compareString);
        } else {
            whereClause.append(BookmarkColumns.URL);
            whereClause.append(" = ");
            DatabaseUtils.appendEscapedSQLString(whereClause, compareString);
            addOrUrlEquals(whereClause);
            String wwwString = "www." + compareString;
            DatabaseUtils.appendEscapedSQLString(whereClause, wwwString);
            addOrUrlEquals(whereClause);
            DatabaseUtils.appendEscapedSQLString(whereClause, "http://" + compareString);
            addOrUrlEquals(whereClause);
            DatabaseUtils.appendEscapedSQLString(whereClause, "http://" + wwwString);
        }
        Cursor oldFormatCursor = null;
        // Match the url with and without "www."; a plain http url is also
        // matched without its scheme.
        
        
        oldFormatCursor = cr.query(
                        BOOKMARKS_URI, 
                        HISTORY_PROJECTION, 
                        whereClause.toString(),
                        null, null);
        
        return oldFormatCursor;
    }
    /**
     * Appends " OR url = " with no value, so each call must be followed by exactly one escaped
     * literal to keep the clause valid.
     */
    private final static void addOrUrlEquals(StringBuilder sb) {
        sb.append(" OR ");
        sb.append(BookmarkColumns.URL);
        sb.append(" = ");
    }

}
