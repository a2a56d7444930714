/*
 * Creates the settings and message tables when a database file is opened for the first time. getDB
 * only wraps the constructor, and the tests pass the full file path, a null cursor factory and
 * version 1.
 */
package com.zalvilix.cloudorders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 設定資料庫: tbordersetup 存放參數 (sip, jsVersion, cust, appsetup, chkt),
 * tbsmobilemessage 存放已收到的消息。name 為資料庫檔案的完整路徑。
 */
public class MyDataBaseHelper extends SQLiteOpenHelper {

	public MyDataBaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public static MyDataBaseHelper getDB(Context context, String name, CursorFactory factory, int version) {
		return new MyDataBaseHelper(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Neither table has a key, so nothing stops duplicate paramfield rows; a writer must
		// remove the old row first.
		db.execSQL("create table if not exists tbordersetup (paramfield varchar(50), paramvalue varchar(200))");
		db.execSQL("create table if not exists tbsmobilemessage (spromulgateno varchar(50), dtdate varchar(10), dttime varchar(8), stitle varchar(200), itype integer, imsgtype varchar(10))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
