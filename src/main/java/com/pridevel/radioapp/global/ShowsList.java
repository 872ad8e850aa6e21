/*
 * Keeps a local SQLite table of shows (date, number, description) and answers lookups by date or
 * by number from it. The constructor opens the database and loads a whitelist of show dates from
 * shared preferences. On first run it seeds that whitelist from the shows the model reports as
 * stored. update() asks ShowProvider for shows newer than the latest stored date. Its callback
 * copies the model's shows into the table and broadcasts UPDATE_COMPLETE_ACTION when any row was
 * new. ping() repeats update() until one result has arrived, and cleanup(true) leaves database
 * null, so no query method may be called after it.
 */
package com.pridevel.radioapp.global;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pridevel.radioapp.MainApplication;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.remoteproviders.ShowProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ShowsList {
	private final Context context;
	private SQLiteDatabase database;       
	/**
	 * Either null, meaning no whitelisted dates, or a non-empty list that latestShowDates merges
	 * into its result.
	 */
	private final ArrayList<String> whitelistedShowDates;
	
	private static final String TABLE_NAME = "shows_list";
	public static final String UPDATE_COMPLETE_ACTION = "com.pridevel.radioapp.SHOWSLIST_UPDATED";

	/**
	 * Set once a successful (null) callback result arrives; from then on ping() never requests
	 * again.
	 */
	private boolean receivedAnUpdate = false;
	/**
	 * Time of the most recent update() request; null until the first one, and ping() compares it
	 * against the 30 s allowance below.
	 */
	private Date pendingUpdateRequestSince = null;
	private static final int ALLOW_UPDATE_AFTER_INCOMPLETE_REQUEST_MS = 30000;
	
	public ShowsList(Context context){
		this.context = context;
		ShowsListOpenHelper helper = new ShowsListOpenHelper(context);
		// Creates the shows_list table through the helper's onCreate when the database file does
		// not exist yet.
		database = helper.getWritableDatabase();
		// Must run after context is assigned, because the preferences are read through it.
		whitelistedShowDates = findWhitelistedShowDates();
	}
	
	public void cleanup(boolean fullCleanup){
		if ( database != null && fullCleanup){
			database.close();
			database = null;
		}
	}
	
	/**
	 * An empty preference string means the whitelist was never initialised, so it is seeded now.
	 * "NONE" means it was seeded with nothing. Anything else is split on commas, and only entries
	 * that UtilStatic.isShowDate accepts are kept. A list with no valid entries becomes null, so
	 * callers only ever see null or a non-empty list.
	 */
	private ArrayList<String> findWhitelistedShowDates(){
		Log.v("ShowsList.findWhitelistedShowDates", "findWhitelistedShowDates");
		SharedPreferences settings = context.getSharedPreferences("PrideVelPrefs", Context.MODE_PRIVATE);
		String showDateString = settings.getString("whitelistedShowDates", "");
		ArrayList<String> showDatesList = null;
		if (showDateString.length() < 1){
			showDatesList = initWhiteListedShowDates(settings);					
		} else if (showDateString.equals("NONE")){
			showDatesList = null;	
		} else {
			String[] showDates = showDateString.split(",");
			showDatesList = new ArrayList<String>(showDates.length);
			for (int i=0; i<showDates.length; i++)
				if (UtilStatic.isShowDate(showDates[i]))
					showDatesList.add(showDates[i]);
			if (showDatesList.size() <= 0)
				showDatesList = null;
		}
		return showDatesList;
	}

	/**
	 * Stores the dates as one comma-joined string, or "NONE" when there are none so later starts
	 * do not seed again. commit() writes synchronously before the list is returned.
	 */
	private ArrayList<String> initWhiteListedShowDates(SharedPreferences settings){
		Log.v("ShowsList.initWhiteListedShowDates", "initWhiteListedShowDates");
		ArrayList<String> whitelistedShowDates = MainApplication.getModel().enumerateStoredShows();
		
		SharedPreferences.Editor editor = settings.edit();
		if (whitelistedShowDates.size() > 0){	
			// The capacity is only an initial size hint; the builder grows as dates are appended.
			StringBuilder whitelistedShowDatesString = new StringBuilder(whitelistedShowDates.size()*2);
			for (int i=0; i<whitelistedShowDates.size(); i++){
				if (i > 0)
					whitelistedShowDatesString.append(",");
				whitelistedShowDatesString.append(whitelistedShowDates.get(i));
			}
			editor.putString("whitelistedShowDates", whitelistedShowDatesString.toString());
		} else {
			editor.putString("whitelistedShowDates", "NONE");
			whitelistedShowDates = null;
		}
		editor.commit();	
		return whitelistedShowDates;
	}
	
	/**
	 * Returns every stored date, newest first. As a side effect, each number/date pair is
	 * registered with ShowResolver while reading.
	 */
	public ArrayList<String> showDates(){
		ArrayList<String> rows = new ArrayList<String>();
		Cursor cursor = database.rawQuery("SELECT showDate, showNum FROM shows_list ORDER BY showDate DESC", null );
	    if (cursor != null){
		    if (cursor.moveToFirst()) {
		        do {
		        	String showDate = cursor.getString(0);
			        rows.add(showDate);
			        ShowResolver.addNumDate(cursor.getInt(1), showDate);
		        } while (cursor.moveToNext());
		    }
		    cursor.close();
		}
		return rows;
	}
	
	/**
	 * Does nothing once an update has succeeded. Otherwise it requests one, unless the pending
	 * request is younger than 30 s. For example, a request sent at t=0 is left alone by a ping at
	 * 20 s and re-sent by a ping at 31 s.
	 */
	public void ping(){
		if (!receivedAnUpdate){
			if (pendingUpdateRequestSince == null)
				update();
			else if ( ( new Date().getTime() - pendingUpdateRequestSince.getTime()) > ALLOW_UPDATE_AFTER_INCOMPLETE_REQUEST_MS){
				Log.v("ShowsList.ping", "pending update seems stale, re-requesting update");
				update();			
			} else {
				Log.v("ShowsList.ping", "pending update is in progress, not stale yet, not requesting new update");
			}
		}
	}
	
	/**
	 * Builds the provider query from the newest stored date, or from a fixed start date when the
	 * table is empty.
	 */
	public void update(){
		String query = "";		
		String latestShowDate =  latestShowDate();
		if (latestShowDate != null)
			query = "next1000-" + latestShowDate + "&vars=showdate,shownum,shownotes";
		else
			query = "2001-01-26,next1000-2001-01-26&vars=showdate,shownum,shownotes";
				
		Log.v("ShowsList.update", "query=" + query);
		// Stamped before the request is sent, so a ping arriving while the request is in flight
		// sees it as pending.
		pendingUpdateRequestSince = new Date();
		ShowProvider.request(context, query, new Model.ObjectCallback(){
			public void send(Object object){
				Log.v("ShowsList.update(...).new ResultCallback() {...}.send", "send");
				// Only a null argument is treated as a finished update. Any other value leaves
				// receivedAnUpdate false, so ping() may request again once the request is older
				// than 30 s.
				if (object == null){
					receivedAnUpdate = true;

					// PUSH results from Model into sqlite database
					int inserted = 0;
					Model model = MainApplication.getModel();
					// All inserts share one transaction. A show whose date (primary key) or number
					// (unique) already exists throws SQLException and is skipped. Stored rows are
					// therefore left unchanged, and only genuinely new rows are counted.
					database.beginTransaction();
					for (Show cShow : model.getShows() ){
						String[] values = {cShow.getShowDate(), cShow.getShowNum().toString(), cShow.getDescription()};
						try {
							database.execSQL("INSERT INTO shows_list (showDate, showNum, description) VALUES (?,?,?);", values );				
							inserted++;
						} catch (SQLException e) {/* happens for duplicate entries for unique fields, not a problem*/}
					}
					database.setTransactionSuccessful();
					database.endTransaction();	

					// Listeners are notified only when at least one new row was stored.
					if (inserted > 0){
						Intent intent = new Intent();
						Log.v("ShowsList.update().new ResultCallback() {...}.send", "Sending broadcast because inserted rows=" + inserted);
						intent.setAction(UPDATE_COMPLETE_ACTION);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						context.sendBroadcast(intent);
					}
				}								
			}
		});
	}
	
	/**
	 * A null limit or one below 1 becomes 1. The query returns up to limit newest dates, then any
	 * whitelisted dates not already present are appended and the whole list is re-sorted
	 * descending. The result can therefore exceed limit: for example, limit 2 with one older
	 * whitelisted date gives 3 entries.
	 */
	public ArrayList<String> latestShowDates(Integer limit){
		ArrayList<String> rows = new ArrayList<String>();
		if (limit == null || limit < 1)
			limit = 1;
		
		// limit is an Integer, so concatenating it adds only digits to the SQL.
		Cursor cursor = database.rawQuery("SELECT showDate FROM shows_list ORDER BY showDate DESC LIMIT " + limit, null );		
	    if (cursor != null){
		    if (cursor.moveToFirst()) {
		        do {
		        	rows.add(cursor.getString(0));
		        } while (cursor.moveToNext());
		    }
		    cursor.close();
		}
		if (whitelistedShowDates != null){
			for (String str : whitelistedShowDates){
				if (!rows.contains(str)){
					rows.add(str);
				}
			}
			Collections.sort(rows, Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER));
		}
		return rows;
	}
	
	/**
	 * Returns null when the table is empty; update() relies on that to choose its starting query.
	 */
	public String latestShowDate(){
		String showDate = null;
		
		Cursor cursor = database.rawQuery("SELECT showDate FROM shows_list ORDER BY showDate DESC LIMIT 1", null );		
	    if (cursor != null){
		    if (cursor.moveToFirst()) {
		        showDate = cursor.getString(0);
		    }
		    cursor.close();
		}
	    
		Log.v("ShowsList.latestShowDate", "latestShowDate=" + showDate);
		return showDate;
	}
	
	/**
	 * All stored show numbers, highest first.
	 */
	public ArrayList<Integer> showNums(){
		ArrayList<Integer> rows = new ArrayList<Integer>();
		
		Cursor cursor = database.rawQuery("SELECT showNum FROM shows_list ORDER BY showNum DESC", null );		
	    if (cursor != null){
		    if (cursor.moveToFirst()) {
		        do {
		        	rows.add(cursor.getInt(0));
		        } while (cursor.moveToNext());
		    }
		    cursor.close();
		}
		return rows;
	}
	
	/**
	 * Returns null when no row has that date.
	 */
	public Integer showNum(String showDate){
		Integer showNum = null;
		String[] whereArgs = {showDate};
		Cursor cursor = database.rawQuery("SELECT showNum FROM shows_list WHERE showDate = ? LIMIT 1", whereArgs );
	    if (cursor != null){
		    if (cursor.moveToFirst())
		        showNum = cursor.getInt(0);
		    cursor.close();
		}
		return showNum;		
	}
	
	public String showDate(Integer showNum){
		String showDate = null;
		// A null showNum throws NullPointerException here, before any query runs.
		String[] whereArgs = {showNum.toString()};
		Cursor cursor = database.rawQuery("SELECT showDate FROM shows_list WHERE showNum = ? LIMIT 1", whereArgs );
	    if (cursor != null){
		    if (cursor.moveToFirst())
		        showDate = cursor.getString(0);
		    cursor.close();
		}
		return showDate;		
	}
		
	public String description(String showDate){
		String description = null;
		String[] whereArgs = {showDate};
		Cursor cursor = database.rawQuery("SELECT description FROM shows_list WHERE showDate = ? LIMIT 1", whereArgs );
	    if (cursor != null){
		    if (cursor.moveToFirst())
		        description = cursor.getString(0);
		    cursor.close();
		}
		return description;		
	}


	
	/**
	 * Updates nothing when no row has that date, and any SQLException is silently ignored.
	 */
	public void setDescription(String showDate, String description){
		String[] values = {description, showDate};
		try {
			database.execSQL("UPDATE " + TABLE_NAME + " SET description = ? WHERE showDate = ?", values );
		} catch (SQLException e) {}
	}

	private class ShowsListOpenHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;

		ShowsListOpenHelper(Context context) {
			// The database file is named after the table, shows_list.
			super(context, TABLE_NAME, null, DATABASE_VERSION);
		}
		
		public ShowsListOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * The PRIMARY KEY and UNIQUE constraints are what make duplicate inserts in update() fail
		 * and get skipped.
		 */
		private static final String TABLE_CREATE_STATEMENT = "CREATE TABLE " + TABLE_NAME + " (" +
			"showDate TEXT PRIMARY KEY, " +		
			"showNum INTEGER UNIQUE, " +
			"description TEXT);";
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE_STATEMENT);
		}

		/**
		 * With DATABASE_VERSION fixed at 1, this is never invoked, and it would leave the schema
		 * unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldV, int newV){
		}		
	}
}
