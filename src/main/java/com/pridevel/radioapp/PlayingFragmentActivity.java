/*
 * Hosts a PlayingFragment as the whole content, passing the launching intent's extras as its
 * arguments, and routes volume key presses to the music stream.
 */
package com.pridevel.radioapp;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

public class PlayingFragmentActivity extends UsageTrackedFragmentActivity {

	private AudioManager audio;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
        	PlayingFragment fragment = new PlayingFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are reported as handled and adjust the music stream with the system volume
		// UI shown; other keys get the default handling.
		boolean keyPressHandled = true;
		// Volume keys always adjust the music stream. Other keys go to super.onKeyDown.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
			        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			    break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
			        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			    break;
			default:
				keyPressHandled = super.onKeyDown(keyCode, event);
		}
		return keyPressHandled;
	}
	
}
