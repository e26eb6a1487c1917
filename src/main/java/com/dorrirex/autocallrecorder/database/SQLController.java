/*
 * Keeps the excluded numbers in a single-column table of callrecorder.db, created on first open.
 * getExcludeNumberArr returns them as stored strings, and Utils.isExcludeNumber compares numbers
 * against them loosely. The test stores "+1 555 1111" and expects calls from 5551111 to go
 * unrecorded.
 */
package com.dorrirex.autocallrecorder.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

// Holds the numbers that are never recorded.
public class SQLController extends SQLiteOpenHelper {

	public SQLController(Context context) {
		// At version 1, and since onUpgrade does nothing, raising the version would keep the old
		// table as it is.
		super(context, "callrecorder.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE exclude (number TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public ArrayList<String> getExcludeNumberArr() {
		ArrayList<String> numbers = new ArrayList<String>();
		Cursor c = getReadableDatabase().rawQuery("SELECT number FROM exclude", null);
		while (c.moveToNext()) {
			numbers.add(c.getString(0));
		}
		c.close();
		// The helper is closed after each read, so every call opens the database again.
		close();
		return numbers;
	}
}
