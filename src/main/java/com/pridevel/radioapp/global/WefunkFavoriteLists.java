/*
 * Keeps a local SQLite copy of the user's favorite shows and songs and syncs it with a remote
 * favorites service. Each row's key is a type letter plus the specifier, and its
 * chronologicalOrder comes from a counter kept in shared preferences, so reads sorted by that
 * column in descending order list the newest first. update pulls changes since a stored timestamp
 * and applies them in one transaction. setFavorite changes a row locally and then sends the change
 * to the server, and both methods broadcast UPDATE_COMPLETE_ACTION. The database opens in the
 * constructor and stays open until cleanup(true), after which no other method may run.
 */
package com.pridevel.radioapp.global;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import com.pridevel.radioapp.MainApplication;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.remoteproviders.WefunkFavoritesProvider;
import com.pridevel.radioapp.global.remoteproviders.WefunkLoginProvider;

import java.util.ArrayList;
import java.util.Collections;

public class WefunkFavoriteLists {
	public static final String UPDATE_COMPLETE_ACTION = "com.pridevel.radioapp.WEFUNK_FAVORITES_UPDATE_COMPLETE";

	/**
	 * How many shuffled songs getRandomFavoriteSong looks up with the base flags before it starts
	 * asking for full playlists.
	 */
	private final int MAX_SHOWS_TO_REQUEST_DURING_RANDOM_SEARCH = 4;

	private static final String TABLE_NAME = "wefunk_favorites_list";
	private static final String SETTING_LAST_TIMESTAMP = "wefunk_favorites_last_timestamp";
	private static final String SETTING_COUNTER = "wefunk_favorites_counter";

	/**
	 * Creates the single favorites table on first open. itemKey is the primary key, so each key
	 * can appear only once and a second insert of the same key fails.
	 */
	private class FavoritesListOpenHelper extends SQLiteOpenHelper {
		private static final String TABLE_CREATE_STATEMENT =
			"CREATE TABLE " + TABLE_NAME + " (itemKey TEXT PRIMARY KEY, chronologicalOrder INTEGER);";

		public FavoritesListOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		FavoritesListOpenHelper(Context context) {
			// The database file takes the table's name as its own name.
			super(context, TABLE_NAME, null, DATABASE_VERSION);
		}

		private static final int DATABASE_VERSION = 1;
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE_STATEMENT);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

    private final Context context;
	private SQLiteDatabase database;

    public WefunkFavoriteLists(Context context) {
        this.context = context;

		FavoritesListOpenHelper dbHelper;

		dbHelper = new FavoritesListOpenHelper(context);
		// Opens the database right away, creating it on first run, so every method can use the
		// field without a null check until cleanup(true).
		database = dbHelper.getWritableDatabase();
    }

	/**
	 * Only a final cleanup closes the database; calls with false leave it open. After closing, the
	 * field is null, so no query method may be called on this object again.
	 */
	public void cleanup(boolean isFinal) {
		if (database != null && isFinal) {
			database.close();
			database = null;
		}
	}

	/**
	 * Shuffles the favorite song ids and looks each one up through the model until one resolves to
	 * a playlist item, so the result is a random favorite whose show can be found. Returns null
	 * when there are no favorite songs or when none of them resolves.
	 */
	public PlaylistItem getRandomFavoriteSong() {
		ArrayList<String> plids;
		int numShowsRequested = 0;
		PlaylistItem item = null;

		plids = favoriteSongs();
		if (plids.size() > 0) {
			Model m = MainApplication.getModel();
			Collections.shuffle(plids);
			for (String plid : plids) {
				// The post-increment makes tries 0 to 4 use the base flags. From the sixth
				// shuffled song onward, SHOW_FULL_PLAYLIST is added.
				boolean needFullPlaylist = (numShowsRequested++ > MAX_SHOWS_TO_REQUEST_DURING_RANDOM_SEARCH);
				Model.PlaylistItemIdentifiers ids = m.resolvePlid(plid);
				int flags = Model.SHOW_STORED | Model.SHOW_REQUEST | Model.SHOW_CALLBACK_IF_COMPLETE | Model.SHOW_NOT_NULL;
				if (needFullPlaylist) {
					flags |= Model.SHOW_FULL_PLAYLIST;
				}
				item = m.getShow(ids.showDate, flags, null).findItemByIx(ids.ix);
				if (item != null) {
					break;
				}
			}
		}

		return item;
	}

    public ArrayList<String> favoriteShowDates() {
		ArrayList<String> showDateStrings = new ArrayList<String>();
		// Show rows carry an 'S' prefix, so LIKE 'S%' picks only them and substring(1) strips the
		// prefix, e.g. key 'S123' yields '123'. The newest favorite comes first, and an empty
		// table gives an empty list.
		Cursor c = database.rawQuery("SELECT itemKey FROM " + TABLE_NAME + " WHERE itemKey LIKE 'S%' ORDER BY chronologicalOrder DESC", null);
		if (c != null) {
			if (c.moveToFirst() ) {
				do {
					showDateStrings.add(c.getString(0).substring(1));
				} while(c.moveToNext());
			}
			c.close();
		}
		return showDateStrings;
	}

	public ArrayList<String> favoriteSongs() {
		ArrayList<String> plids = new ArrayList<String>();
		// Same as favoriteShowDates but for song keys with the 'T' prefix, so the returned ids
		// have the prefix removed.
		Cursor c = database.rawQuery("SELECT itemKey FROM " + TABLE_NAME + " WHERE itemKey LIKE 'T%' ORDER BY chronologicalOrder DESC", null);
		if (c != null) {
			if (c.moveToFirst() ) {
				do {
					plids.add(c.getString(0).substring(1));
				} while(c.moveToNext());
			}
			c.close();
		}
		return plids;
	}

	public void update() {
		Log.v("WefunkFavoriteLists.update", "update()");

		final SharedPreferences settings = context.getSharedPreferences("PrideVelPrefs", Context.MODE_PRIVATE);
		// Defaults to 1 when nothing has been stored, as after clearAll. The value goes out with
		// the request and is replaced only after a successful response.
		int timestamp = settings.getInt(SETTING_LAST_TIMESTAMP, 1);

		Log.v("WefunkFavoriteLists.update", "last timestamp=" + timestamp);

		String accessToken = WefunkLoginProvider.wefunkActiveAccessToken(context);
		// Without an active token the local lists can't be checked against the server, so the else
		// branch wipes them.
		if (accessToken != null) {
			Log.v("WefunkFavoriteLists.update", "Updating favorites");
			WefunkFavoritesProvider.requestFavoriteLists(context, accessToken, new Model.ObjectCallback(new Handler()) {
				@Override
				public void send(Object o) {
					Log.v("WefunkFavoriteLists.update().new ResultCallback() {...}.send", "send()");
					WefunkFavoritesProvider.FavoritesResponse response = (WefunkFavoritesProvider.FavoritesResponse) o;
					if (response.success) {
						// All inserts and deletes from one response commit together in a single
						// transaction.
						database.beginTransaction();
						long counter = settings.getLong(SETTING_COUNTER, 1);
						final long originalCounter = counter;
						// Reversing gives the list's first entry the highest counter, so it reads
						// first. E.g. shows [a, b, c] with counter 10 are stored as c=10, b=11,
						// a=12, and the descending query returns a, b, c.
						Collections.reverse(response.shows);
						for (String s : response.shows) {
							if (counter == originalCounter) {
								Log.v("WefunkFavoriteLists.update().new ResultCallback() {...}.send", "First showDate=" + s);
							}
							if (s != null) {
								// A leading '!' marks a removal of the key named by the rest of
								// the string; any other entry is an addition. Each non-null entry
								// must have at least one character, since its first character is
								// read.
								if (s.substring(0, 1).equals("!")) {
									removeItemKey(showItemKey(s.substring(1)));
								}
								else {
									// If the key is already stored, addItemKey swallows the
									// primary-key failure, so the row keeps its old order while
									// the counter still advances.
									addItemKey(showItemKey(s), counter);
									counter += 1;
								}
							}
						}
						// Songs continue the same counter after the shows and are handled in the
						// same reversed order.
						Collections.reverse(response.songs);
						for (String plix : response.songs) {
							if (plix != null) {
								if (plix.substring(0, 1).equals("!")) {
									removeItemKey(songItemKey(plix.substring(1)));
								}
								else {
									addItemKey(songItemKey(plix), counter);
									counter += 1;
								}
							}
						}
						database.setTransactionSuccessful();
						database.endTransaction();

						SharedPreferences.Editor editor = settings.edit();
						editor.putInt(SETTING_LAST_TIMESTAMP, response.timestamp);
						// The advanced counter is saved so that later local additions made through
						// getIncrementedCounter order after these.
						editor.putLong(SETTING_COUNTER, counter);
						editor.commit();

						// Additions change the counter; a batch of removals alone still changes
						// the lists.
						if (counter != originalCounter || !response.shows.isEmpty() || !response.songs.isEmpty()) {
							notifyWefunkFavoritesChanged(null, null, null);
						}
					}
				}
			}, timestamp);
		}
		else {
			Log.v("WefunkFavoriteLists.update", "Can't load favorites, so calling clearAll();  accessToken=" + accessToken);
			clearAll();
		}
	}

	/**
	 * Checks whether a row with the prefixed key exists. An unknown favorite type is logged and
	 * the method returns false.
	 */
	public boolean getFavorite(WefunkFavoritesProvider.FavoriteType favoriteType, String specifier, boolean forceLookup) {
		boolean isFavorite = false;

		String itemKey;
		switch (favoriteType) {
			case SHOW:
				itemKey = showItemKey(specifier);
				break;
			case SONG:
				itemKey = songItemKey(specifier);
				break;
			default:
				Log.e("WefunkFavoriteLists.getFavorite", "Invalid FavoriteType=" + favoriteType);
				return isFavorite;
		}
		
		Log.v("WefunkFavoriteLists.getFavorite", "itemKey=" + itemKey);
		String[] args = {itemKey};
		Cursor c = database.rawQuery("SELECT itemKey FROM " + TABLE_NAME + " WHERE itemKey = ?", args);
		if (c != null) {
			if (c.getCount() > 0) {
				isFavorite = true;
			}
			c.close();
		}
		Log.v("WefunkFavoriteLists.getFavorite", "isFavorite=" + isFavorite);
		return isFavorite;
	}

	/**
	 * Applies the change locally first, broadcasts it with type, specifier and flag, and then
	 * sends it to the server when a token exists. A failed server response is only logged and the
	 * local row is not reverted. With no token, the change stays local only.
	 */
	public void setFavorite(WefunkFavoritesProvider.FavoriteType favoriteType, String specifier, boolean isFavorite) {
		UsageStats.logEvent(UsageStats.EventType.EVENT, new String[] {
				"category", "feature",
				"action", isFavorite ? "favoriteAdd" : "favoriteRemove",
				"label", specifier});
		
		String itemKey;
		String favoriteTypeAsString;
		switch (favoriteType) {
			case SHOW:
				itemKey = showItemKey(specifier);
				favoriteTypeAsString = "show";
				break;
			case SONG:
				itemKey = songItemKey(specifier);
				favoriteTypeAsString = "song";
				break;
			default:
				Log.e("WefunkFavoriteLists.setFavorite", "Invalid FavoriteType=" + favoriteType);
				return;
		}

		Log.v("WefunkFavoriteLists.setFavorite", "itemKey=" + itemKey);
		Log.v("WefunkFavoriteLists.setFavorite", "isFavorite=" + isFavorite);

		if (isFavorite) {
			// Takes the next counter value so the new favorite lists ahead of all earlier ones.
			addItemKey(itemKey, getIncrementedCounter());
		}
		else {
			removeItemKey(itemKey);
		}

		notifyWefunkFavoritesChanged(favoriteTypeAsString, specifier, isFavorite);

		String accessToken = WefunkLoginProvider.wefunkActiveAccessToken(context);
		if (accessToken != null) {
			Log.v("WefunkFavoriteLists.setFavorite", "Setting favorite");
			WefunkFavoritesProvider.requestSetFavorite(context, favoriteType, specifier, isFavorite, accessToken, new Model.ObjectCallback(new Handler()) {
				@Override
				public void send(Object o) {
					Log.v("WefunkFavoriteLists.setFavorite(...).new ResultCallback() {...}.send", "send()");
					WefunkFavoritesProvider.SingleFavoriteResponse response = (WefunkFavoritesProvider.SingleFavoriteResponse) o;
					if (!response.success) {
						Log.v("WefunkFavoriteLists.setFavorite(...).new ResultCallback() {...}.send", "NOT SUCCESSFUL! Message=" + response.errorMessage);
					}
				}
				@Override
				public Integer getRepeatDelayForError() {
					return null;  // don't try and repeat
				}
			});
		}
		else {
			Log.v("WefunkFavoriteLists.setFavorite", "Can't send favorites request because accessToken=" + accessToken);
		}
	}

	/**
	 * Returns the stored counter and saves that value plus one, e.g. a stored 7 returns 7 and
	 * leaves 8. The counter starts at 1 when unset.
	 */
	private long getIncrementedCounter() {
		SharedPreferences settings = context.getSharedPreferences("PrideVelPrefs", Context.MODE_PRIVATE);
		long counter = settings.getLong(SETTING_COUNTER, 1);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(SETTING_COUNTER, counter + 1);
		editor.commit();
		return counter;
	}

	/**
	 * Each extra is added only when its argument is non-null, so the bulk update, which passes
	 * nulls, sends a broadcast with none of them.
	 */
	private void notifyWefunkFavoritesChanged(String favoriteType, String favoriteItem, Boolean isFavorite) {
		Intent updateCompleteIntent = new Intent();
		Log.v("WefunkFavoriteLists.notifyWefunkFavoritesChanged", "notifyWefunkFavoritesChanged()");
		updateCompleteIntent.setAction(WefunkFavoriteLists.UPDATE_COMPLETE_ACTION);
		updateCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (favoriteType != null) {
			updateCompleteIntent.putExtra("favoriteType", favoriteType);
		}
		if (favoriteItem != null) {
			updateCompleteIntent.putExtra("favoriteItem", favoriteItem);
		}
		if (isFavorite != null) {
			updateCompleteIntent.putExtra("isFavorite", isFavorite);
		}
		context.sendBroadcast(updateCompleteIntent);
	}

	/**
	 * The 'S' and 'T' prefixes keep show keys and song keys apart in one table, and the LIKE
	 * queries filter on them.
	 */
	private String showItemKey(String showDate) {
		return "S" + showDate;
	}

	private String songItemKey(String plix) {
		return "T" + plix;
	}

	/**
	 * Deleting a key that isn't stored changes nothing, and SQL errors are ignored.
	 */
	private void removeItemKey(String item) {
		String[] args = {item};
		try {
			database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE itemKey = ?;", args);
		}
		catch (SQLException ex) {
			// Do nothing
		}
	}

	/**
	 * Errors are swallowed, including an insert of a key that already exists, so the caller can't
	 * tell whether the row was added.
	 */
	private void addItemKey(String item, long counter) {
		String[] args = {item, Long.toString(counter)};
		try {
			database.execSQL("INSERT INTO " + TABLE_NAME + " (itemKey, chronologicalOrder) VALUES (?,?);", args);
		}
		catch (SQLException ex) {
			// Do nothing
		}
	}

	/**
	 * Empties the table and resets the timestamp and counter to 1, so the next update starts again
	 * from the default timestamp.
	 */
	private void clearAll() {
		try {
			database.delete(TABLE_NAME, null, null);
		}
		catch (SQLException ex) {
			// Do nothing
		}
		final SharedPreferences settings = context.getSharedPreferences("PrideVelPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SETTING_LAST_TIMESTAMP, 1);
		editor.putLong(SETTING_COUNTER, 1);
		editor.commit();
	}
}
