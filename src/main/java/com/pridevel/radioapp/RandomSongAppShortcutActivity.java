/*
 * Answers its caller with a home-screen shortcut named "Random Song", using the launcher icon. The
 * shortcut opens TabActivityV2 with the random-song action and reorders it to the front if it is
 * already open. The activity then finishes at once, with no UI.
 */
package com.pridevel.radioapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class RandomSongAppShortcutActivity extends Activity {

	/**
	 * Action carried by the shortcut's intent.
	 */
	private final static String intentAction = "com.pridevel.radioapp.PLAY_RANDOM_SONG";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v("AppShortcutActivity.onCreate", "intentAction=" + intentAction);
		
		// Create intent for launching main tabs activity (resuming if already open)
		final Intent tabsActivityIntent = new Intent(this, TabActivityV2.class);
		tabsActivityIntent.setAction(intentAction);
		tabsActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
    	final Intent shortcutIntent = new Intent();
    	final Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, tabsActivityIntent);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Random Song");
		
		// The result must be set before finish so that the caller receives the shortcut.
		setResult(RESULT_OK, shortcutIntent);
		finish();
	}
}
