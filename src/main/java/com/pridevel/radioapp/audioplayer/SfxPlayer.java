package com.pridevel.radioapp.audioplayer;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * This class plays local sound effects.
 */
public class SfxPlayer implements MediaPlayer.OnCompletionListener {
	private MediaPlayer mediaPlayer;
	private Runnable callback;

	/**
	 * Play local file with ID. Run callback when done (or cancelled).
	 *
	 * @param context
	 * @param fileId
	 * @param callback
	 */
	public void playFile(Context context, int fileId, Runnable callback) {
		// Cancelling the previous effect runs its pending callback first, so each callback runs
		// exactly once even when interrupted.
		zapPlayer();
		this.callback = callback;
		mediaPlayer = MediaPlayer.create(context, fileId);
		mediaPlayer.setOnCompletionListener(this);
		/*
		 * Play this sound effect at reduced volume
		 */
		mediaPlayer.setVolume(0.2f, 0.3f);
		mediaPlayer.start();
	}

	/**
	 * Zap the media player
	 */
	private void zapPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// This runs even when no player exists, so a stored callback is never left waiting.
		runWaitingCallback();
	}

	/**
	 * Run waiting callback
	 */
	private void runWaitingCallback() {
		if (callback != null) {
			callback.run();
		}
		// The callback is cleared after it runs, so a later zap or completion cannot run it again.
		callback = null;
	}

	/**
	 * Event callback
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		zapPlayer();
	}
}
