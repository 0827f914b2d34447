/*
 * Opens and creates a SQLite database holding one table that maps each SSID to a device ID. The
 * database file is named after this class's fully qualified name, which getClassName reads from a
 * stack trace. The table is built in onCreate, which the helper runs only when the database is
 * first created.
 */
package com.epson.iprint.wifidirect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SimpeAPInfoDB extends SQLiteOpenHelper {
	// SQLiteデータベースのバージョン情報
    private static final int DB_VERSION = 1;
    
    // 接続するデータベースファイルの名称
    private static final String DB_NAME = getClassName();

    // テーブル名
    public static final String TABLE_SIMPLEAPINFO = "simleapinfo";

    // テーブルでの各列名（という名の変数）を定義する
    public static final String COLUMN_SSID = "ssid";
    public static final String COLUMN_DEVICEID = "deviceid";
    
    
    // データベース(テーブル)を作成するSQL文の定義
    private static final String CREATEDB = "create table " + TABLE_SIMPLEAPINFO + " ( " 
    		+ COLUMN_SSID + " text primary key not null, "
    		+ COLUMN_DEVICEID + " text not null "
    		+ " );";

    public SimpeAPInfoDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * データベースを新規に作成します
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATEDB);
    }

    /**
     * The version stays at 1, so no upgrade path runs and the schema never changes after creation.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
        int newVersion) {
    }
    
    private static String getClassName() {
		try {
			// Throwing here lets the stack trace be read; es[0] is this method's own frame, so its
			// class name is SimpeAPInfoDB's fully qualified name.
			throw new Exception();
		} catch (Exception e) {
			StackTraceElement[] es = e.getStackTrace();
			return es != null ? es[0].getClassName() : SimpeAPInfoDB.class.getName();
		}
	}
}
