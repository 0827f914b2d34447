package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the platform browser's bookmarks and history provider (content://browser/bookmarks, the
 * android.provider.Browser columns), which the host doesn't have: one SQLite table of visited pages and
 * bookmarks, for the web screen's Bookmark, ActivityBookmark and ActivityHistory.
 */
public class BrowserProvider extends ContentProvider {
    private static final String TABLE = "bookmarks";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int ROWS = 1;
    private static final int ROW = 2;

    static {
        MATCHER.addURI("browser", "bookmarks", ROWS);
        MATCHER.addURI("browser", "bookmarks/#", ROW);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "standin_browser.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT,"
                        + " visits INTEGER DEFAULT 0, date INTEGER DEFAULT 0, bookmark INTEGER DEFAULT 0, title TEXT,"
                        + " favicon BLOB, thumbnail BLOB, touch_icon BLOB, user_entered INTEGER DEFAULT 0,"
                        + " created INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The selection, with "_id = ?" added for a single row's uri. */
    private static String where(Uri uri, String selection) {
        if (MATCHER.match(uri) == ROW) {
            String id = "_id = " + ContentUris.parseId(uri);
            return selection == null ? id : "(" + selection + ") AND " + id;
        }
        if (MATCHER.match(uri) != ROWS) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        where(uri, null);
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == ROW ? "vnd.android.cursor.item/bookmark" : "vnd.android.cursor.dir/bookmark";
    }
}
