/*
 * Wraps SharedPreferences in two ways. The static getInstace calls build SharedPreferencesMulti
 * objects that open a named file with MODE_MULTI_PROCESS and change it through Editor, while the
 * ContentProvider side answers query with every PrintSetting entry as a key and value row and
 * writes update's ContentValues with one commit. mPreferences is set only in
 * SharedPreferencesMulti, so the getters and edit need an instance from getInstace; on the
 * instance the system creates as provider it stays null, and the provider methods open the file
 * through providerPreferences instead.
 */
package epson.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import epson.print.IprintApplication;

import java.util.Map;

/**
 * Shares the app's preferences between the print service and the screens, which may run in
 * separate processes. As a ContentProvider (content://epson.print.provider.SharedPreferences/)
 * it serves the "PrintSetting" preferences as rows of key and value and takes updates; the
 * instances that getInstace returns read and write a preferences file in multi-process mode.
 */
public class SharedPreferencesProvider extends ContentProvider {

    public static final String AUTHORITY = "epson.print.provider.SharedPreferences";
    static final String PREFS_NAME = "PrintSetting";

    SharedPreferences mPreferences;

    /**
     * Each call makes a new wrapper and a new getSharedPreferences lookup, which in multi-process
     * mode rereads the file if another process has changed it.
     */
    public static SharedPreferencesMulti getInstace(Context context) {
        return getInstace(context, PREFS_NAME);
    }

    public static SharedPreferencesMulti getInstace(Context context, String name) {
        return new SharedPreferencesMulti(context, name);
    }

    public static SharedPreferencesProvider getInstance(String name) {
        // Uses the application object as Context, so it needs no Activity; the result is a
        // SharedPreferencesMulti.
        return getInstace(IprintApplication.getInstance(), name);
    }

    /**
     * True when the provider belongs to another package than the caller's, so that the caller
     * reads and writes the settings through the provider.
     */
    public static boolean checkPackageUseSharedPreferencesProvider(Context context) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(AUTHORITY, 0);
        // With no provider under AUTHORITY resolveContentProvider gives null and so false; a
        // provider from this same package also gives false.
        return info != null && !info.packageName.equals(context.getPackageName());
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    /**
     * Each call wraps a fresh editor; changes stay pending until one of the two apply methods
     * runs.
     */
    public Editor edit() {
        return new Editor(mPreferences.edit());
    }

    public static class SharedPreferencesMulti extends SharedPreferencesProvider {
        SharedPreferencesMulti(Context context, String name) {
            mPreferences = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
        }
    }

    public static class Editor {
        private final SharedPreferences.Editor mEditor;

        Editor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        public Editor putString(String key, String value) {
            mEditor.putString(key, value);
            return this;
        }

        public Editor putInt(String key, int value) {
            mEditor.putInt(key, value);
            return this;
        }

        public void apply() {
            // apply writes to disk in the background, so another process may still read the old
            // values right after it returns.
            mEditor.apply();
        }

        /**
         * Writes the changes at once, so that another process reading the preferences file
         * named name sees them.
         */
        public void apply(String name) {
            mEditor.commit();
        }
    }

    // ContentProvider

    @Override
    public boolean onCreate() {
        // Nothing to set up: query and update open the preferences when they run.
        return true;
    }

    private SharedPreferences providerPreferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        for (Map.Entry<String, ?> entry : providerPreferences().getAll().entrySet()) {
            Object value = entry.getValue();
            // Booleans and floats leave as strings, e.g. true as "true" and 1.5f as "1.5", while
            // ints, longs and strings keep their type; readers must parse those two back.
            if (value instanceof Boolean || value instanceof Float) {
                value = value.toString();
            }
            cursor.addRow(new Object[]{entry.getKey(), value});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values == null) {
            return 0;
        }
        SharedPreferences.Editor editor = providerPreferences().edit();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            // A value's type picks the put call: Integer, Long and Boolean keep theirs, null
            // removes the key, and anything else, floats included, is stored as its toString, e.g.
            // 2.5f as "2.5".
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value == null) {
                editor.remove(key);
            } else {
                editor.putString(key, value.toString());
            }
        }
        // commit returns only after the file is written, so a reader in another process sees the
        // whole update once this method returns.
        editor.commit();
        // The count covers every key handled, removals included; uri and selection are not
        // consulted.
        return values.size();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are only read and updated here: insert returns null and delete reports no rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
