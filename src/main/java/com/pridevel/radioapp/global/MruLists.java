/*
 * Keeps recently used lists, such as search history, as rows of one SQLite table; each row holds
 * its list name, the item, an optional payload and an ordering sequence. Only list names defined
 * in MRU_DEFINITIONS are used: addItem ignores any other name and getList returns null for it.
 * addItem removes an earlier copy when duplicates are not kept, inserts the item with the next
 * value of a counter held in SharedPreferences, then trims the list to its maximum size. getList
 * returns items newest first, and a prune marks the database for VACUUM on the next cleanup.
 */
package com.pridevel.radioapp.global;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 * This class is for persisting lists of recently used items (e.g. searches) in a SQLite table.
 */

public class MruLists {

	@SuppressWarnings("serial")
	private static final Map<String, MruListDefinition> MRU_DEFINITIONS = Collections.unmodifiableMap(new HashMap<String, MruListDefinition>() {{
		put("searchHistory", new MruListDefinition() {{
			maxItems = 8;
			tableName = "searchHistory";
			keepDuplicates = false;
		}});
	}});

	/**
	 * A null maxItems leaves a list unbounded, and duplicates are kept unless a definition turns
	 * them off.
	 */
	static class MruListDefinition {
		Integer maxItems;
		String tableName;
		boolean keepDuplicates = true;
	}
	
	private final static String TABLE_NAME = "mru_list";

	private final static String SETTING_COUNTER = "mru_counter";
	private boolean havePruned = false;
	
	private final Context context;
	private final SQLiteDatabase database;
	
	private class MruListsOpenHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 2;
		private static final String TABLE_CREATE_STATEMENT = 
			    "CREATE TABLE " + TABLE_NAME + " ("
				  + "sequence INTEGER PRIMARY KEY NOT NULL, "
				  + "list TEXT NOT NULL, "
				  + "item TEXT NOT NULL, " 
				  + "payload TEXT"
				  + ");"; 

		public MruListsOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		MruListsOpenHelper(Context c) {
			// The table name also serves as the database file name.
			super(c, TABLE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE_STATEMENT);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards every stored list and starts an empty table. The
			// sequence counter in SharedPreferences is not reset, so numbering keeps rising.
			db.execSQL("DROP TABLE " + TABLE_NAME);
			db.execSQL(TABLE_CREATE_STATEMENT);
		}
	}
	
	public MruLists(Context a_context) {
		context = a_context;
		MruListsOpenHelper dh = new MruListsOpenHelper(a_context);
		// The database is opened or created here, in the constructor. Once cleanup(true) closes
		// it, this object cannot be used again, because the field is never reopened.
		database = dh.getWritableDatabase();
	}
	
	public void cleanup(boolean closeDatabase) {
		if (database != null) {
			if (havePruned) {
				Log.v("MruLists.cleanup", "cleanup, calling VACUUM");
				database.execSQL("VACUUM");
				havePruned = false;
			}
			if (closeDatabase) {
				database.close();
			}
		}
	}
	
	public ArrayList<String> getList(String listName) {
		final MruListDefinition listDefinition = MRU_DEFINITIONS.get(listName);
		
		ArrayList<String> mruList;
		
		if (listDefinition == null) {
			mruList = null;
		}
		else {
			mruList = new ArrayList<String>();
			final String[] params = { listDefinition.tableName };
			// This filters on the definition's tableName, while addItem stores the list name; for
			// the one defined list the two are equal.
			final Cursor c = database.rawQuery("SELECT item FROM " + TABLE_NAME + " WHERE list = ? ORDER BY sequence DESC", params);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						mruList.add(c.getString(0));
					} while(c.moveToNext());
				}
				c.close();
			}
		}

		return mruList;
	}
		
	public void addItem(String listName, String itemValue, String itemPayload) {
		Log.v("MruLists.addItem", "addItem, itemValue=" + itemValue);
		
		final MruListDefinition listDefinition = MRU_DEFINITIONS.get(listName);	
		
		if (listDefinition != null) {
			try {
				String[] deleteWhereArgs = { listName, itemValue };
				if (! listDefinition.keepDuplicates) {
					database.delete(TABLE_NAME, "list = ? AND item = ?", deleteWhereArgs);
				}
				final ContentValues insertValues = new ContentValues();
				insertValues.put("list", listName);
				insertValues.put("item", itemValue);
				insertValues.put("payload", itemPayload);
				insertValues.put("sequence", getIncrementedCounter());
				database.insert(TABLE_NAME, null, insertValues);

				if (listDefinition.maxItems != null) {
					pruneList(listName, listDefinition.maxItems);
				}
			}
			catch (SQLException e) {
				Log.v("MruLists.addItem", "");
			}
		}
	}

	private long getIncrementedCounter() {
		SharedPreferences settings = context.getSharedPreferences("PrideVelPrefs", Context.MODE_PRIVATE);
		// Starts at 1 and stores the value plus one, so successive calls give 1, 2, 3. commit
		// writes synchronously before the value is used as a primary key.
		long counter = settings.getLong(SETTING_COUNTER, 1);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(SETTING_COUNTER, counter + 1);
		editor.commit();
		return counter;
	}

	private void pruneList(String listName, int maxItems) {
		Log.v("MruLists.pruneList", "pruneList");
		/* 
		 * Deletes every row of the list except the maxItems most recent ones (highest sequence).
		 */
		
		final String[] params = { listName, listName, String.valueOf(maxItems) };
		try {
			// Keeps the maxItems rows with the highest sequence. With maxItems 8, adding a ninth
			// distinct search deletes the row with the lowest sequence and leaves 8.
			database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE list = ? AND _ROWID_ NOT IN ("
								+ "SELECT _ROWID_ FROM " + TABLE_NAME + " WHERE list = ? ORDER BY sequence DESC LIMIT ?)", params);
			havePruned = true;
		}
		catch (SQLException e) {
			Log.v("MruLists.pruneList", "pruneList threw SQLException!");
		}
	}
}
