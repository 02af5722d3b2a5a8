/*
 * Keeps a per-install identifier in SQLite: on first creation of the database file, onCreate makes
 * a one-column data table with one random UUID row.
 */
package jp.syrodex;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String UID = "uid";

	public DatabaseHelper(Context context) {
		super(context, "formulaview.db", null, 1);
	}

	public String getUidName() {
		return UID;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE data (" + UID + " TEXT)");
		// 端末ごとのuidを一度だけ生成
		ContentValues values = new ContentValues();
		// The string form is 36 characters long, the length the tests check for the uid parameter.
		values.put(UID, UUID.randomUUID().toString());
		db.insert("data", null, values);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
