/*
 * Serves the test's own files through a content provider: uri registers the provider under its
 * authority and builds a content Uri whose path is the file path, and the other methods map that
 * path back to the file. Type, contents and display name all come from the path alone; inserts,
 * deletes and updates change nothing.
 */
package epson.print;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test helper: another app's photo library, which hands out its photos as content Uris (as the system
 * photo picker and the share sheet do). content://photos.library/PATH serves the file PATH.
 */
public class PhotoLibrary extends ContentProvider {
    private static final String AUTHORITY = "photos.library";

    /** Registers the library and returns the Uri it gives for the file. */
    public static Uri uri(File file) {
        // Runs on every call, so the provider is registered before any Uri of it is handed out.
        Robolectric.setupContentProvider(PhotoLibrary.class, AUTHORITY);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getPath()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // For example /cache/beach.jpg gives the extension jpg and so image/jpeg; an extension
        // with no known mapping gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.getPath()));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored: files are always opened read-only, and a missing file throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Whatever the projection asks for, the cursor has only the display name column, with one
        // row holding the file's name.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[]{new File(uri.getPath()).getName()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
