/*
 * Turns media-button broadcasts into playback commands for AudioService. Key-down events for stop,
 * play, pause, play/pause, the headset hook, next and previous each map to an action string, and
 * AudioService is started with an intent carrying that action. Other intents, key-up events and
 * unmapped keys are ignored.
 */
package com.pridevel.radioapp.audioplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

/**
 * RemoteControlReceiver
 * Manages intercepting media button presses for remote control of the app's media player.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

	/*
	 * Translates media button presses into commands for AudioService and starts the
	 * service with them.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Stays null unless a key-down event matches a known key; while it is null, nothing is
		// started and the broadcast is not aborted.
		String audioServiceAction = null;
		final String intentAction = intent.getAction();
		Log.v("AudioService.RemoteControlReceiver.onReceive", "intentAction="+intentAction);
		if(Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
			final KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if(event==null) return;
			// Only key-down is handled, so one press and release starts the service once rather
			// than twice.
			if(event.getAction()==KeyEvent.ACTION_DOWN) {
				int keycode = event.getKeyCode();
				Log.v("AudioService.RemoteControlReceiver.onReceive", "button pressed, keycode="+keycode);
				switch(keycode){
					case KeyEvent.KEYCODE_MEDIA_STOP:
						audioServiceAction = "com.pridevel.radioapp.AUDIO_STOP";
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						audioServiceAction = "com.pridevel.radioapp.AUDIO_PLAY";
						break;
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						audioServiceAction = "com.pridevel.radioapp.AUDIO_PAUSE";
						break;
					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					// The headset hook button falls through to share the play/pause toggle.
					case KeyEvent.KEYCODE_HEADSETHOOK:
						audioServiceAction = "com.pridevel.radioapp.AUDIO_PLAY_PAUSE";
						break;
					case KeyEvent.KEYCODE_MEDIA_NEXT:
						audioServiceAction = "com.pridevel.radioapp.AUDIO_NEXT";
						break;
					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
						audioServiceAction = "com.pridevel.radioapp.AUDIO_PREVIOUS";
						break;
				}
			}
			if(audioServiceAction != null) {
				// Aborting an ordered broadcast stops lower-priority receivers from also acting on
				// a button this receiver has consumed.
				if(isOrderedBroadcast()) {
					try {
						abortBroadcast();
					} catch (Exception e){
						Log.v("RemoteControlReceiver.onReceive", "ERROR on abortBroadcast");
					}
				}
				// The explicit intent always targets AudioService, and its action string selects
				// the command.
				Intent playIntent = new Intent(context, AudioService.class);
				playIntent.setAction(audioServiceAction);
				context.startService(playIntent);
			}
		}
	}
}
