/*
 * Persists string key-value pairs in a SQLite table, storing each value AES-encrypted as a blob,
 * and serves reads from an in-memory map. Every write opens a fresh KeyValueDatabase, runs one
 * statement, closes it and reloads the whole map, so fetch sees the new state immediately. A
 * process-wide instance exists only after initSharedSecureStore. The AES key is derived from the
 * inner database class name, truncated or zero-padded to 16 bytes.
 */
package com.epson.iprint.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StorageSecureStore {

    /**
     * OVERWRITE_IF_EXIST is needed to replace a value, because a plain put of an existing key
     * fails on the primary key.
     */
    public enum EXEC_MODE {
        NONE,
        OVERWRITE_IF_EXIST,
    }

    // The instance which plays a role of shared instance.
    static StorageSecureStore			mInstance				= null;
    // Management key-value
    Map<String, String> mKeyValueMap = null;
    // for handling key-value table
    final String KEYVALUE_DBNAME = "storage.data";
    final String KEYVALUE_TBLNAME = "keyvalue_tbl";
    final String COLUMN_KEY = "key";
    final String COLUMN_VALUE = "value";
    final String DELETE_KEYVALUE = COLUMN_KEY + "=?";
    final String SELECT_KEYVALUE = "SELECT * FROM " + KEYVALUE_TBLNAME + ";";
    /**
     * Because key is the PRIMARY KEY, inserting an existing key fails, and put then returns false.
     */
    final String CREATE_KEYVALUE = "CREATE TABLE IF NOT EXISTS " + KEYVALUE_TBLNAME + " ("
        + COLUMN_KEY + " TEXT PRIMARY KEY, "
        + COLUMN_VALUE + " BLOB);";
    final String DROP_KEYVALUE = "DROP TABLE IF EXISTS " + KEYVALUE_TBLNAME + ";";
    /**
     * These indexes depend on the column order of the CREATE statement, since SELECT * returns
     * columns in that order.
     */
    final int INDEX_KEY = 0;
    final int INDEX_VALUE = 1;
    /**
     * Raising this runs onUpgrade, which drops the table and loses every stored pair.
     */
    final int KEYVALUE_VERSION = 1;
    // for encoding
    final int ENCRYPT_KEY_BYTES = 16;
    /**
     * Without a mode or padding, Cipher uses the provider's default transformation for AES.
     */
    final String ENCRYPT_ALGORITHM = "AES";
    // context
    Context								mContext = null;

    /**
     * Loads the cache at once, so fetch works right after construction.
     */
    StorageSecureStore(Context context) {
        mContext = context;
        reloadCache();
    }

    // Return the shared instance.
    public static StorageSecureStore getSharedSecureStore() {
        return mInstance;
    }

    public static void initSharedSecureStore(Context context) {
        // The first context wins; later calls do nothing while an instance exists.
        if (mInstance == null) {
            mInstance = new StorageSecureStore(context);
        }
    }

    public static void invalidateCache() {
        // After this, getSharedSecureStore returns null until initSharedSecureStore builds a new
        // instance, which rereads the database.
        mInstance = null;
    }

    // Make key and value store to the DB.
    public boolean put(String key, String value) {
        KeyValueDatabase db = new KeyValueDatabase(mContext);
        boolean ret = db.insert(key, value);
        db.close();
        reloadCache();

        return ret;
    }

    // Store the pair; OVERWRITE_IF_EXIST first removes a pair of this key.
    public boolean put(String key, String value, EXEC_MODE mode) {
        if (mode == EXEC_MODE.OVERWRITE_IF_EXIST) {
            // The result of revoke is ignored, so an absent key is fine; the delete and insert run
            // as two separate database sessions.
            revoke(key);
        }
        return put(key, value);
    }

    // Retrieve the value of the key from cache data.
    public String fetch(String key) {
        return mKeyValueMap.get(key);
    }

    // Delete a pair from the DB.
    public boolean revoke(String key) {
        KeyValueDatabase db = new KeyValueDatabase(mContext);
        boolean ret = db.delete(key);
        db.close();
        reloadCache();

        return ret;
    }

    // Encryption
    byte[] encodeAes(byte[] plainData, String secretText) {
        if (plainData == null || secretText == null) {
            return null;
        }
        try {
            // getBytes uses the platform default charset, matching decodeAes and the String
            // conversions in insert and select.
            byte[] generateKey = makeKeyBytes(ENCRYPT_KEY_BYTES, secretText.getBytes());
            Cipher cipher = Cipher.getInstance(ENCRYPT_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(generateKey, ENCRYPT_ALGORITHM));
            byte[] encryptedData = cipher.doFinal(plainData);
            return encryptedData;
        } catch(Exception e) {
            // Any cipher error is reported only as a null result.
            return null;
        }
    }

    // Decryption
    byte[] decodeAes(byte[] encryptedData, String secretText) {
        if (encryptedData == null || secretText == null) {
            return null;
        }
        try {
            byte[] generateKey = makeKeyBytes(ENCRYPT_KEY_BYTES, secretText.getBytes());
            Cipher cipher = Cipher.getInstance(ENCRYPT_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(generateKey, ENCRYPT_ALGORITHM));
            byte[] decryptedData = cipher.doFinal(encryptedData);
            return decryptedData;
        } catch(Exception e) {
            return null;
        }
    }

    // Pad with zeros
    byte[] makeKeyBytes(int size, byte[] arg) {
        byte[] ret = new byte[size];
        for (int idx = 0; idx < size; ++idx) {
            ret[idx] = (idx < arg.length) ? arg[idx] : 0;
        }
        return ret;
    }

    // Load key value data to cache values from the DB.
    void reloadCache() {
        KeyValueDatabase db = new KeyValueDatabase(mContext);
        // Replaces the map as a whole, so entries removed from the database vanish from the cache.
        mKeyValueMap = db.select();
        db.close();
    }

    /**
     * Holds one open writable connection from construction until close, and callers must close it.
     */
    class KeyValueDatabase {
        DatabaseHelper mSqlHelper = null;
        SQLiteDatabase mSqlDB = null;
        String mSecretText;

        KeyValueDatabase(Context context) {
            mSqlHelper = new DatabaseHelper(context, KEYVALUE_DBNAME, null, KEYVALUE_VERSION);
            mSqlDB = mSqlHelper.getWritableDatabase();
            // This is the fully qualified name of KeyValueDatabase, and its first 16 bytes become
            // the AES key.
            mSecretText = getClass().getName();
        }

        synchronized boolean insert(String keyText, String valueText) {
            boolean ret = false;
            try {
                byte[] encryptedData = encodeAes(valueText.getBytes(), mSecretText);
                if (encryptedData == null) {
                    return false;
                }

                ContentValues values = new ContentValues();
                values.put(COLUMN_KEY, keyText);
                values.put(COLUMN_VALUE, encryptedData);
                // SQLiteDatabase.insert returns -1 on failure, including a key conflict.
                long id = mSqlDB.insert(KEYVALUE_TBLNAME, "", values);
                ret = (id < 0L) ? false : true;
            } catch (Exception e) {
                ret = false;
            }
            return ret;
        }

        synchronized boolean delete(String keyText) {
            boolean ret = false;
            try {
                int num = mSqlDB.delete(KEYVALUE_TBLNAME, DELETE_KEYVALUE, new String[]{keyText});
                ret = (0 < num) ? true : false;
            } catch(Exception e) {
                ret = false;
            }
            return ret;
        }

        /**
         * Decryption failures skip the row, but an exception from rawQuery propagates; the finally
         * block still closes the cursor.
         */
        synchronized Map<String, String> select() {
            Map<String, String> ret = new HashMap<String, String>();
            Cursor cs = null;
            try {
                cs = mSqlDB.rawQuery(SELECT_KEYVALUE, null);
                for (int idx = 0; idx < cs.getCount(); idx++) {
                    cs.moveToPosition(idx);
                    String key = cs.getString(INDEX_KEY);
                    byte[] encryptedData = cs.getBlob(INDEX_VALUE);

                    byte[] decryptedData = decodeAes(encryptedData, mSecretText);
                    if (decryptedData != null) {
                        String value = new String(decryptedData);
                        ret.put(key, value);
                    }
                }
            } finally {
                if (cs != null) {
                    cs.close();
                }
            }
            return ret;
        }

        synchronized void close() {
            try {
                // Exceptions during close are swallowed, so close never throws to callers.
                mSqlDB.close();
                mSqlHelper.close();
            } catch (Exception e) {
            }
        }

        class DatabaseHelper extends SQLiteOpenHelper {

            DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                try {
                    db.execSQL(CREATE_KEYVALUE);
                } catch (Exception e) {
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
                try {
                    db.execSQL(DROP_KEYVALUE);
                } catch (Exception e) {
                }
                // Recreates the now-empty table.
                onCreate(db);
            }

        }
    }
}
