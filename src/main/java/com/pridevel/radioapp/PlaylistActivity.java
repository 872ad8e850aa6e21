/*
 * Hosts a PlaylistFragment as the content. When the launching intent carries a showDate, the
 * fragment is set to that show with an optional item index to highlight, and the view is logged to
 * usage stats.
 */
package com.pridevel.radioapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pridevel.radioapp.global.UsageStats;

public class PlaylistActivity extends UsageTrackedFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adding only on first creation avoids a duplicate fragment after recreation.
        if (savedInstanceState == null) {
        	PlaylistFragment fragment = new PlaylistFragment();
        	Intent intent = getIntent();
        	Bundle extrasBundle = intent.getExtras();
        	if (extrasBundle != null) {
        		if (extrasBundle.containsKey("showDate")) {
        			String showDate = extrasBundle.getString("showDate");
        			Log.v("PlaylistActivity.onCreate", "showDate=" + showDate);
        			setTitle("Playlist");
        			// Without highlightItemIx the logged path ends in "/null".
        			String highlightItemIx = null;
        			if (extrasBundle.containsKey("highlightItemIx")) {
        				highlightItemIx = extrasBundle.getString("highlightItemIx");
        			}
        			fragment.setShow(showDate, highlightItemIx);
        			UsageStats.logView("/playlist/" + showDate + "/" + highlightItemIx);
        		}
        	}
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
	}
	
	/**
	 * Ends the activity, returning to whatever launched it.
	 */
	public void onPlaylistClose() {
		Log.v("PlaylistActivity.onPlaylistClose", "onPlaylistClose");
		finish();
	}

}
