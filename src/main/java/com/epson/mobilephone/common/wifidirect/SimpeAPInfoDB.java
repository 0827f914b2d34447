/*
 * Opens the local SQLite database holding one table that maps each Simple AP SSID to a device id,
 * with the SSID as primary key so each network has at most one row. The database file name is
 * taken at class load from a stack trace, giving this class's fully qualified name, with a fixed
 * string returned if no trace is available.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SimpeAPInfoDB extends SQLiteOpenHelper{

	
	public static final String COLUMN_DEVICEID ="deviceid";
	public static final String COLUMN_SSID ="ssid";
	
	public static final String TABLE_SIMPLEAPINFO ="simleapinfo";
	
	
	// テーブル作成SQL
	private static final String CREATEDB= "create table " + TABLE_SIMPLEAPINFO + " ( " + COLUMN_SSID + " text primary key not null, " +  
		    COLUMN_DEVICEID + " text not null  " + 
			");";
	
    // ＤＢバージョン
	private static final int DB_VERSION =1;
	
	// ファイル名
    private static final String DB_NAME =getClassName();

    
    public SimpeAPInfoDB(Context context){
        super(context,DB_NAME,null,DB_VERSION);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATEDB);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version update
	}
	
    /**
     * Frame 0 of a freshly thrown exception is this method itself, so its class name is the name
     * of the enclosing class.
     */
    private static String getClassName(){
        try {
            throw new Exception();
        }
        catch( Exception e ){
            StackTraceElement[] sts =e.getStackTrace();
            if( sts!=null){
                return sts[ 0].getClassName();
            }
        }
        return "com.epson.iprint.wifidirect.SimpeAPInfoDB";
    }

}
