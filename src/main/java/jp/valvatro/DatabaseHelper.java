/*
 * Creates the local SQLite store "contentsdb" at schema version 3 and brings older stores up to
 * it. onCreate builds every version-3 table at once and seeds user_settings as a fresh install.
 * onUpgrade adds only the tables an older store lacks and seeds user_settings as an upgrade. Both
 * paths end with the same tables, and the two seeded flags tell which path ran.
 */
package jp.valvatro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBクラス
 */
public class DatabaseHelper extends SQLiteOpenHelper{
	private static final String DB_NAME = "contentsdb";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions
	 * on the next open, so each new version needs a matching block there.
	 */
	private static final int DB_VER = 3;

	public DatabaseHelper(Context context) {
	  super(context, DB_NAME, null, DB_VER);
	}
	/**
	 * Runs only when no database file exists yet. It must create whitelist and user_settings
	 * itself, because onUpgrade is not called for a brand-new store.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//お知らせ
		String sql = "";
		sql += "create table newsTable (";
		sql += " id integer primary key autoincrement";
		sql += ",title text not null";
		sql += ",date text not null";
		sql += ",category text not null";
		sql += ",link text not null";
		sql += ")";
		db.execSQL(sql);
		//バナー
		sql = "";
		sql += "create table bannerTable (";
		sql += " id integer primary key autoincrement";
		sql += ",img text not null";
		sql += ",url text not null";
		sql += ")";
		db.execSQL(sql);
		//カウントダウン
		sql = "";
		sql += "create table countDownTable (";
		sql += " id integer primary key autoincrement";
		sql += ",title text not null";
		sql += ",event_date text not null";
		sql += ",file text not null";
		sql += ",position text not null";
		sql += ",start_date text not null";
		sql += ",end_date text not null";
		sql += ")";
		db.execSQL(sql);

		sql = "";
		sql += "create table countDownDetailTable (";
		sql += " id integer primary key autoincrement";
		sql += ",position text not null";
		sql += ",img text not null";
		sql += ",url text not null";
		sql += ",start_date text not null";
		sql += ",w_start_date text not null";
		sql += ",w_end_date text not null";
		sql += ")";
		db.execSQL(sql);

		sql = "";
		sql += "create table mainImgTable (";
		sql += " id integer primary key autoincrement";
		sql += ",start_date text not null";
		sql += ",img text not null";
		sql += ")";
		db.execSQL(sql);

		//背景
		sql = "";
		sql += "create table backgroundTable (";
		sql += " id integer primary key autoincrement";
		sql += ",name text not null";
		sql += ",img text not null";
		sql += ")";
		db.execSQL(sql);

		//ホワイトリスト
		sql = "";
		sql += "create table whitelist (";
		sql += " id INTEGER PRIMARY KEY AUTOINCREMENT";
		sql += ",url TEXT";
		sql += ",type INTEGER);";
		db.execSQL(sql);

		sql = "";
		sql += "create table user_settings (";
		sql += " key text primary key not null";
		sql += ",value text not null)";
		db.execSQL(sql);
		
		// The fresh-install seed is version_up '0' and new_install '1', and onUpgrade writes the
		// opposite pair. The key is the primary key, so inserting the same key a second time would
		// fail.
		db.execSQL("insert into user_settings(key, value) values('version_up', '0');");
		db.execSQL("insert into user_settings(key, value) values('new_install', '1');");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "";
		// Only a version-1 store lacks whitelist. Example: going from 1 to 3 runs this block and
		// the next one, while going from 2 to 3 runs only the next one.
		if(oldVersion == 1){
			sql += "create table whitelist (";
			sql += " id INTEGER PRIMARY KEY AUTOINCREMENT";
			sql += ",url TEXT";
			sql += ",type INTEGER);";
			db.execSQL(sql);
		}
		
		// Any store at version 1 or 2 lacks user_settings. The table is created here and seeded to
		// mark an upgrade rather than a fresh install.
		if(2 >= oldVersion && newVersion >= 3){
			sql = "";
			sql += "create table user_settings (";
			sql += " key text primary key not null";
			sql += ",value text not null)";
			db.execSQL(sql);
			
			db.execSQL("insert into user_settings(key, value) values('version_up', '1');");
			db.execSQL("insert into user_settings(key, value) values('new_install', '0');");
		}
	}
}
