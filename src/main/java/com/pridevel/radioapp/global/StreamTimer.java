/*
 * Polls the model's stream on a repeating timer and notifies a callback whenever the playlist item
 * at the current playback position changes. Task.call returns the delay before its next run. That
 * delay is 2000 ms while the stream, show or item is missing; otherwise it reaches to shortly
 * before the current item ends, with a 200 ms floor. The constructor starts the timer immediately
 * unless startTimer is false, and cancel() stops it.
 */
package com.pridevel.radioapp.global;

import android.content.Context;
import android.util.Log;

import com.pridevel.radioapp.MainApplication;
import com.pridevel.radioapp.audioplayer.AudioService;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.objects.Stream;
import com.pridevel.radioapp.util.RepeatableTimerTask;

import java.util.concurrent.Callable;

public class StreamTimer {
	// Input vars
	private final Model.StreamPlaylistItemCallback newItemCallback;
	/**
	 * Static, so every new StreamTimer replaces the model seen by all instances.
	 */
	private static Model model;
	
	// State vars
	private PlaylistItem currentItem;
	private final RepeatableTimerTask timer;
	
	public StreamTimer(Context context, Model.StreamPlaylistItemCallback newItemCallback, boolean startTimer){
		this.timer = new RepeatableTimerTask(new Task());
		this.newItemCallback = newItemCallback;
		model = MainApplication.getModel();
		if (startTimer)
			start();
	}
	
	public StreamTimer(Context context, Model.StreamPlaylistItemCallback newItemCallback){
		this(context, newItemCallback, true);		
	}
	
	public void start(){
		Log.v("StreamTimer.start", "starting");
		timer.startAfterDelay(0);
	}
	
	public void cancel(){
		timer.cancel();
	}
	
	private class Task implements Callable<Integer> {
		public Integer call(){
			Log.v("StreamTimer.call", "StreamTimer task called");
			int delay = 2000;
			
	        Stream stream = model.getStream();			
			if (stream == null)
				return delay;							
			Show show = stream.getCurrentShow();				
			if (show == null)
				return delay;			
									
			// Find item at current position and deliver it to callback
			final int msCompensation = AudioService.RADIOSTREAM_BUFFER_COMPENSATION_MS; // offset subtracted from the stream position when looking up the item
			int currentMsStreamPos = stream.getCurrentPositionMs();
			// The position is shifted back by the buffer compensation before the item is looked
			// up.
			PlaylistItem item = show.findItemAtMs(currentMsStreamPos - msCompensation);
			if (item == null)
				return delay;
			else if (!item.equals(currentItem)){
				currentItem = item;
				newItemCallback.send(currentItem, stream);
			}
			
			// reset delay to correct value to trigger at next playlist item
			try {
				// Example: an item at 60000 ms lasting 180000 ms, with the position at 100000 ms,
				// gives 240000 - 100000 - 500 = 139500 ms plus the compensation. If either value
				// is null, intValue throws, and the catch leaves delay at 2000.
				delay = item.getMsPos().intValue() + item.getMsDuration().intValue() - currentMsStreamPos + msCompensation - 500;
			} catch (Exception e) {Log.e("StreamTimer.call", "exception trying to calculate nextTimerDelay");
				Log.v("StreamTimer.call", "currentShow=" + show);
				Log.v("StreamTimer.call", "currentShow.isComplete=" + show.isComplete());
				Log.v("StreamTimer.call", "newCurrentItem=" + item);
				Log.v("StreamTimer.call", "newCurrentItem.getMsPos=" + item.getMsPos());
			}
			
			
			// always require a minimum delay, so a bad item duration can't cause rapid re-triggering
			if (delay < 200){
				Log.v("StreamTimer.call", "Overriding short nextTimerDelay to 200 ms, delay was = " + delay);
				delay = 200;
			}
			return delay;
		}
	}
}
