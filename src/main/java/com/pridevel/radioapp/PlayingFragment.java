/*
 * Runs the now-playing screen. It binds to AudioService and listens to its broadcasts, then turns
 * the current show and playlist item into title, artist and remark text, play/pause/prev/next
 * buttons, a favorite star and a cross-faded artist photo. Song changes can come from the service,
 * from broadcast extras, from StreamTimer polls while on radio, or from saved resume preferences.
 * Each of these paths goes through setPlayingSongStatus, which decides whether the item is new. A
 * new item schedules an artist lookup through artistMetaTimer, and the photo is decoded on a
 * shared executor and handed to ImageFader on the UI thread.
 */
package com.pridevel.radioapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.pridevel.radioapp.accesslevel.AccessManager;
import com.pridevel.radioapp.accesslevel.AccessManager.Access;
import com.pridevel.radioapp.audioplayer.AudioService;
import com.pridevel.radioapp.audioplayer.AudioService.PlayerState;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.ShowResolver;
import com.pridevel.radioapp.global.StreamTimer;
import com.pridevel.radioapp.global.UsageStats;
import com.pridevel.radioapp.global.UtilStatic;
import com.pridevel.radioapp.global.WefunkAccount;
import com.pridevel.radioapp.global.objects.ArtistMeta;
import com.pridevel.radioapp.global.objects.ArtistMetaImage;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.objects.PlaylistItemElement;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.objects.Stream;
import com.pridevel.radioapp.global.remoteproviders.ArtistMetaProvider;
import com.pridevel.radioapp.global.remoteproviders.WefunkFavoritesProvider.FavoriteType;
import com.pridevel.radioapp.util.RepeatableTimerTask;
import com.pridevel.radioapp.util.ViewPageableFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayingFragment extends ViewPageableFragment {
	/**
	 * Host activity, cast in onAttach; it is notified of each new item in handlePlayingSongUpdate.
	 */
	PlayingChangeListener mPlayingChangeListener;
	private Model.ObjectCallback updateCurrentShowCallback;
	private Model.ObjectCallback updateArtistMetaCallback;
	/**
	 * True from onServiceConnected until onServiceDisconnected or a successful unbind in onStop.
	 * Callers also check mServer, which is set only when an activity was attached at connect time.
	 */
	Boolean mBound = false;
	AudioService mServer;
	private ServiceConnection mConnection;
	private PlayingSongReceiver playingSongReceiver;
	private LowMemoryReceiver lowMemoryReceiver;
	/**
	 * Static, so a single single-thread executor, created on first use in handleArtistMetaUpdate,
	 * serializes image downloads for every instance of this fragment.
	 */
	private static ExecutorService executor;
	/**
	 * The status currently shown. setPlayingSongStatus replaces it only when a complete, different
	 * item arrives; handlers read it directly for the favorite key and share text.
	 */
	AudioService.PlayingSongStatus songStatus;
	/**
	 * Artist query whose photo is loaded, or "" after a cleared image. It is compared
	 * case-insensitively to skip repeat lookups and to decide whether onPause must rewrite the
	 * cached JPEG.
	 */
	String loadedArtistImageQuery = null;
	private static Model model;
	private StreamTimer streamTimer;
	private RepeatableTimerTask artistMetaTimer;
	SharedPreferences settings;
	ActionMode playingActionMode;
    ActionMode.Callback playingActionModeCallback;
    ImageFader imageFader;
    boolean songContextVisible = false;
    /**
     * Mode last applied by setLowMemoryMode; onResume compares against it to catch changes made
     * while paused.
     */
    private boolean previousLowMemoryMode = false;
    /**
     * Extra wait before an artist lookup when seeks follow each other closely (see
     * handlePlayingSongUpdate).
     */
    private static final int ARTIST_META_DELAY_MS_ON_SEEK = 2000;
    /**
     * Time of the last seek-driven item change; it is set only when such an item is handled.
     */
    private Date lastSeek = null;
    /**
     * Set by the prev/next handlers and cleared by the next new item, which then uses the seek
     * delay rules.
     */
    private boolean newItemIsFromSeek = false;
	
	/**
	 * Objects built here outlive the view and are reused across onCreateView/onStart cycles.
	 * streamTimer reports radio items through UpdateRadioPlaylistItemCallback, and artistMetaTimer
	 * runs ArtistMetaTimerTask.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("PlayingFragment.onCreate", "onCreate()");
		super.onCreate(savedInstanceState);
		Context parentActivity = getActivity();
		settings = parentActivity.getSharedPreferences("PrideVelPrefs", 0);
		model = MainApplication.getModel();
		updateCurrentShowCallback = new UpdateCurrentShowCallback();
		updateArtistMetaCallback = new UpdateArtistMetaCallback();
		songStatus = new AudioService.PlayingSongStatus();
		streamTimer = new StreamTimer(parentActivity, new UpdateRadioPlaylistItemCallback(), false);
		artistMetaTimer = new RepeatableTimerTask(new ArtistMetaTimerTask());
		initializeServiceConnection();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v("PlayingFragment.onCreateView", "onCreateView()");
		super.onCreateView(inflater, container, savedInstanceState);	
		fragmentView = inflater.inflate(R.layout.playing, container, false);
		// Low-memory styling is applied to the fresh views before ImageFader is built over the two
		// stacked artist image views.
		setLowMemoryMode(MainApplication.isLowMemoryMode());
		imageFader = new ImageFader((ImageView) fragmentView.findViewById(R.id.artist_image),
								    (ImageView) fragmentView.findViewById(R.id.artist_image2));
        // A new layout starts with the song context overlay hidden, so the flag is reset to match.
        songContextVisible = false;
        initializeInteractionHandlers();
		return fragmentView;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		// Receivers are registered before binding, so broadcasts sent while the connection
		// completes are still seen.
		registerResponseReceivers();
		fixWindowSettings();		
		Log.v("PlayingFragment.onStart", "Want to bind service");
		Intent mIntent = new Intent(PlayingFragment.this.getActivity(), AudioService.class);
		Log.v("PlayingFragment.onStart", "About to bindService()");
    	// Binds through the application context, so the binding is not tied to the activity
    	// instance; onStop must unbind with that same context. BIND_AUTO_CREATE creates the
    	// service if needed, and the binder arrives later in mConnection.
    	boolean success = getActivity().getApplicationContext().bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
    	Log.v("PlayingFragment.onStart", "Called bindService(), success=" + success);
	}
	
	/**
	 * Requests a 32-bit window surface with dithering for the host activity; does nothing when
	 * detached or when there is no window.
	 */
	private void fixWindowSettings() {
		Activity activity = getActivity();
		if (activity != null) {
			Window window = activity.getWindow();
			if (window != null) {
				window.setFormat(PixelFormat.RGBA_8888);
				window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
			}
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.v("PlayingFragment.onResume", "Caught onResume event; bound="
					+ (mBound ? 1 : 0));
		// With display_large_playing set, every size is multiplied by 1.5. For example, the
		// title's 24sp becomes 36sp and the remark's 12sp becomes 18sp.
		float scaleFactor = 1.0f;
		SharedPreferences settings = getActivity().getSharedPreferences("PrideVelPrefs", 0);
		if (settings.getBoolean("display_large_playing", false)) {
			scaleFactor = 1.5f;
		}
		((TextView) fragmentView.findViewById(R.id.now_playing_title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f * scaleFactor);
		((TextView) fragmentView.findViewById(R.id.now_playing_artist)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f * scaleFactor);
		((TextView) fragmentView.findViewById(R.id.now_playing_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f * scaleFactor);
		((TextView) fragmentView.findViewById(R.id.now_playing_remark)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f * scaleFactor);
		boolean isLowMemoryMode = MainApplication.isLowMemoryMode();
		// If low-memory mode changed while paused, the views are restyled. On leaving low memory,
		// dropping playlistItem makes the next status compare as new, which schedules the artist
		// photo lookup again.
		if (isLowMemoryMode != previousLowMemoryMode) {
			setLowMemoryMode(isLowMemoryMode);
			if (!isLowMemoryMode) {
				Log.v("PlayingFragment.onResume", "Forcing new playlistItem!");
				songStatus.playlistItem = null;
			}
		}	
		
		// get info from persistent storage
		File lastArtistBitmapFile = lastArtistBitmapFile();
		// Restores the photo saved by onPause. Both the query key and the JPEG must exist, and
		// nothing is decoded in low-memory mode. Purgeable options let the system reclaim the
		// pixel memory. An OutOfMemoryError is passed to the application handler and leaves bitmap
		// null.
		String cachedImageArtistQuery = settings.getString("cachedImageArtistQuery", null);
		Log.v("PlayingFragment.onResume", "bitmap cachedImageArtistQuery=" + cachedImageArtistQuery);					
		Bitmap bitmap = null;
		if (cachedImageArtistQuery != null) {
			if (lastArtistBitmapFile.exists() && (!isLowMemoryMode)) {								
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();			
					options.inPurgeable = true;
					options.inInputShareable = true;
					bitmap = BitmapFactory.decodeFile(lastArtistBitmapFile.getAbsolutePath(), options);
				} catch (OutOfMemoryError e) {
	        		((MainApplication) getActivity().getApplication()).handleOutOfMemoryError(e, "PlayingFragment.onResume");				        			        		
		        }
			}
		}
		if ((cachedImageArtistQuery != null) && (bitmap != null)) {
			Log.v("PlayingFragment.onResume", "Loaded artist bitmap for query=" + cachedImageArtistQuery);
			// Shown without a fade. Setting loadedArtistImageQuery means updateCurrentArtistImage
			// will not fetch the same artist again.
			imageFader.updateBitmap(bitmap, false);		
			loadedArtistImageQuery = cachedImageArtistQuery;
		}
		updateFavoriteStarVisibility(false);
				
		// If the service is already bound and active, its status is pulled now; otherwise
		// onServiceConnected does this once binding completes.
		if ((mServer != null) && (mServer.isActive())) {
			Log.v("PlayingFragment.onResume", "Server connected, and MediaPlayer is playing");
			refreshPlayingSongStatus();
		}		
	}

	
	@Override
	public void onPause() {
		// store info in persistent storage
		super.onPause();
		SharedPreferences settings = getActivity().getSharedPreferences("PrideVelPrefs", 0);
		String cachedImageArtistQuery = settings.getString("cachedImageArtistQuery", null);
		// If the stored key already names the loaded artist (ignoring case), the file and key are
		// left untouched. Otherwise the current photo is written as JPEG at quality 80 and the key
		// is updated.
		if (!((cachedImageArtistQuery != null) && (cachedImageArtistQuery.equalsIgnoreCase(loadedArtistImageQuery)))) {
			// This reads a soft reference, so it can return null if the bitmap was reclaimed; the
			// cache is then dropped below.
			Bitmap currentBitmap = imageFader.getCurrentBitmap();
        	File bitmapFile = lastArtistBitmapFile();
    		boolean useBitmapFile = false;
	    	if ((loadedArtistImageQuery != null) && (currentBitmap != null)) {
				FileOutputStream bitmapFileStream;
				try {						
					bitmapFileStream = new FileOutputStream(bitmapFile.getAbsolutePath());
					useBitmapFile = currentBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bitmapFileStream);									
					bitmapFileStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}	
			// When nothing was written, the query is nulled and the old file deleted so the key
			// and file agree. Putting a null string removes the key from the preferences.
			if (!useBitmapFile) {
				loadedArtistImageQuery = null;
				if (bitmapFile.exists()) {
					bitmapFile.delete();
				}								
			}
		    SharedPreferences.Editor prefsEdit = settings.edit();
		    prefsEdit.putString("cachedImageArtistQuery", loadedArtistImageQuery);
		    prefsEdit.commit();      
		}
	}


	/**
	 * Fixed file name in the app's external files directory; it needs an attached activity when
	 * called.
	 */
	private File lastArtistBitmapFile() {
		return new File(getActivity().getExternalFilesDir(null), "artistImage.jpg");
	}


	@Override
	public void onDestroyView() {
		Log.v("PlayingFragment.onDestroyView", "onDestroyView");
		if (imageFader != null) {
			// Only detaches drawables from both views; the soft reference is kept (false).
			imageFader.clearBitmap(false);
		}
		super.onDestroyView();
	}
	
	
	@Override
	public void onStop() {
		Log.v("PlayingFragment.onStop", "onStop");
		if (imageFader != null) {
			imageFader.clearBitmap(false);
		}
		super.onStop();
		// Stops radio playlist polling; polling is restarted by onServiceConnected or
		// setPlayingSongData.
		streamTimer.cancel();
		unregisterResponseReceivers();
    	// Unbinds only after a completed binding. If unbindService throws, the exception is logged
    	// and mBound stays true.
    	if ((mBound) && (mServer != null) && (mConnection != null)) {
			try {
				getActivity().getApplicationContext().unbindService(mConnection);
				mBound = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
	}
	
	
	@Override
	public void onGainedVisibility() {
		super.onGainedVisibility();
		// The button and star may be stale after another page was shown, so both are recomputed
		// from local state without a remote favorite refresh.
		updatePlayButton();
		updateFavoriteStarVisibility(false);
	}
	
	@Override
	public void onLostVisibility() {
		super.onLostVisibility();
		if (fragmentView != null) {
			setSongContextVisibility(false);
		}
	}
	
	
	@Override
	public boolean onBackButton() {
		// Back first closes the song context overlay; returning false lets the host handle back as
		// usual.
		boolean handled = false;
		if (songContextVisible) {
			setSongContextVisibility(false);
			handled = true;
		}
		return handled;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {            
			// The host must implement PlayingChangeListener; any other host fails here with a
			// ClassCastException.
			mPlayingChangeListener = (PlayingChangeListener) activity;
			
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}
	
	
	@Override
	public void onLowMemory() {
		// Drops both images and the soft reference, then switches the application into low-memory
		// mode.
		imageFader.clearBitmap(true);
		Activity activity = getActivity();
		if (activity != null) {
			((MainApplication) activity.getApplication()).setLowMemoryMode(true, false);											    			
		}
	}
	
	
	/**
	 * Entry point for the host. Radio starts StreamTimer polling. A show date cancels polling and
	 * shows the item at ms within that show. Nothing happens when detached, when a non-radio call
	 * has no date, or when the model's show is missing or incomplete.
	 */
	public void setPlayingSongData(boolean isRadio, String showDate, int ms) {
		Activity activity = getActivity();
		if (activity != null) {
			if (isRadio) {
				songStatus.isRadio = true;
				streamTimer.start();
			}
			else if (showDate != null) {
				streamTimer.cancel();
				Show show = model.getShow(showDate);
				if ((show != null) && (show.isComplete())) {
					setPlayingSongStatus(new AudioService.PlayingSongStatus(false, show, show.findItemAtMs(ms)));
				}
			}
		}
	}
	
	private void setPlayingSongStatus(AudioService.PlayingSongStatus newPlayingSongStatus) {
		boolean isNew = false;
		// isNew requires an incoming status with both show and item. The current status must then
		// lack any of item, show, itemIx or showDate, or differ in showDate or itemIx. Example:
		// same show, ix "4" then "5" is new, but "5" again is not. A rejected status is discarded,
		// yet handlePlayingSongUpdate still runs and refreshes the button and text.
		boolean isComplete = (newPlayingSongStatus.playlistItem != null) && (newPlayingSongStatus.show != null);
		if (isComplete) {
			if ((songStatus.playlistItem == null) || (songStatus.show == null) ||
				(songStatus.itemIx == null) || (songStatus.showDate == null) ||
				(!songStatus.showDate.equals(newPlayingSongStatus.showDate)) ||
				(!songStatus.itemIx.equals(newPlayingSongStatus.itemIx))) {
				isNew = true;
			}
		}
		if (isNew) {
			songStatus = newPlayingSongStatus;
		}
		handlePlayingSongUpdate(isNew);
	}
	
	private void refreshPlayingSongStatus() {
		// Needs a non-null mServer; callers check it first.
		AudioService.PlayingSongStatus newPlayingSongStatus = mServer.getPlayingSongStatus();
		setPlayingSongStatus(newPlayingSongStatus);
	}
	
	
	private void handlePlayingSongUpdate(boolean isNew) {
		// Text is refreshed on every call. The artist lookup, listener notification and remote
		// favorite check happen only for a new item. Nothing beyond the button updates unless the
		// show is complete and itemIx is set.
		updatePlayButton();
		if ((songStatus.showDate != null) && (songStatus.show != null) && (songStatus.show.isComplete())
			&& (songStatus.itemIx != null)) {
			Log.v("PlayingFragment.handlePlayingSongUpdate", "Updating currentItem to ix=" + songStatus.itemIx);
			if (songStatus.playlistItem != null) {
				setPlayingInfoFromItem(songStatus.playlistItem);
				if (isNew) {
					int artistMetaDelayMs = 0;
					if (newItemIsFromSeek) {
						Log.v("PlayingFragment.handlePlayingSongUpdate", "Deferring artistMeta update");
						// The first seek, or any seek 4000 ms or more after the last one, gets no
						// delay. A seek at 10.0 s after one at 8.5 s gives 10000 < 12500, so the
						// lookup waits 2000 ms. lastSeek then moves to now.
						artistMetaDelayMs = (lastSeek == null) || ((new Date()).getTime() >= (lastSeek.getTime() + 4000)) ? 0 : ARTIST_META_DELAY_MS_ON_SEEK;
						newItemIsFromSeek = false;
						lastSeek = new Date();
					}
					artistMetaTimer.startAfterDelay(artistMetaDelayMs);
					// Skips the callback while the host activity is finishing.
					if ((mPlayingChangeListener != null) && (!((Activity) mPlayingChangeListener).isFinishing())) {
						mPlayingChangeListener.onPlayingSongChange(songStatus.isRadio, songStatus.showDate, songStatus.itemIx);
					}
					// true asks the favorites model to refresh this item remotely.
					updateFavoriteStarVisibility(true);
				}
			}
		}
	}
	
	
	private void setPlayingInfoFromItem(PlaylistItem item) {
		LinkedList<PlaylistItemElement> struct = item.getPlaylistItemStruct();
		String[] values = new String[4];
		TextView[] fields = new TextView[] {(TextView) fragmentView.findViewById(R.id.now_playing_title),
											(TextView) fragmentView.findViewById(R.id.now_playing_artist),
											(TextView) fragmentView.findViewById(R.id.now_playing_text),
											(TextView) fragmentView.findViewById(R.id.now_playing_remark)};
		// A lone "song" element fills title and artist.
		if ((struct.size() == 1) && (struct.get(0).getType().equals("song"))) {
			Log.v("PlayingFragment.setPlayingInfoFromItem", "FirstTitle="+ item.getFirstTitle());
			values[0] = item.getFirstTitle();
			values[1] = item.getFirstArtist();
		}
		else if ((struct.size() == 2) && (struct.get(0).getType().equals("song")) && (struct.get(1).getType().equals("remark"))) {
			values[0] = item.getFirstTitle();
			values[1] = item.getFirstArtist();
			values[3] = struct.get(1).getText();
		}
		else {
			// Any other structure shows the item's full text in the middle field, leaving title
			// and artist hidden.
			values[2] = item.getItemText();
		}
		// A null value hides its field, so unused rows take no space.
		for (int i=0; i<=3; i++) {
			if (values[i] != null) {
				fields[i].setText(values[i]);
				fields[i].setVisibility(View.VISIBLE);
			}
			else {
				fields[i].setVisibility(View.GONE);
			}
		}
		fragmentView.findViewById(R.id.now_playing_info).setVisibility(View.VISIBLE);
	}
	
	
	// button states: 0 = play, 1 = play pending, 2 = pause
	private void updatePlayButton() {
		// An unbound or missing service leaves state 0, the play button.
		int state = 0;
		if (mBound && (mServer != null)) {
			if (mServer.isBuffering()) {
				state = 1;
			}
			else if (mServer.isPlaying()) {
				state = 2;
			} else {
				state = 0;
			}			
		} else {
			Log.v("PlayingFragment.updatePlayButton", "NOT BOUND!");
		}				
		setPlayButtonState(state);
		// prev/next are shown only for on-demand playback that is pending or playing; radio or a
		// stopped player hides them.
		int visibility = ((songStatus.isRadio) || (state == 0)) ? View.GONE : View.VISIBLE;
		fragmentView.findViewById(R.id.prev).setVisibility(visibility);
		fragmentView.findViewById(R.id.next).setVisibility(visibility);
	}
	
	
	/**
	 * Exactly one of the three overlaid buttons is made visible. A state outside 0..2 leaves all
	 * three hidden.
	 */
	private void setPlayButtonState(int state) {
		int playPendingVisibility = View.GONE;
		int pauseVisibility = View.GONE;
		int playVisibility = View.GONE;
		switch (state) {
		case 1:
			Log.v("PlayingFragment.setPlayButtonState", "button = pending");
			playPendingVisibility = View.VISIBLE;					
			break;
		case 2:
			Log.v("PlayingFragment.setPlayButtonState", "button = pause");
			pauseVisibility = View.VISIBLE;
			break;	
		case 0:
			Log.v("PlayingFragment.setPlayButtonState", "button = play");
			playVisibility = View.VISIBLE;
			break;	
		}
		fragmentView.findViewById(R.id.play_pending).setVisibility(playPendingVisibility);
		fragmentView.findViewById(R.id.pause).setVisibility(pauseVisibility);
		fragmentView.findViewById(R.id.play).setVisibility(playVisibility);
	}
	

	private void initializeServiceConnection() {
		Log.v("PlayingFragment.initializeServiceConnection", "Want to set up ServiceConnection");
		mConnection = new ServiceConnection() {
        	@Override
        	public void onServiceConnected(ComponentName className, IBinder service) {
        		Log.v("PlayingFragment.onServiceConnected","Service is connected, mBound=1");
        		mBound = true;		                
        		// A connection that completes after detach sets mBound but leaves mServer unset.
        		FragmentActivity activity = getActivity();
        		if (activity != null) {
        			AudioService.LocalBinder mLocalBinder = (AudioService.LocalBinder) service;
	        		mServer = mLocalBinder.getServerInstance();
	        		mServer.setBoundActivity(getActivity());
	        		
	        		updatePlayButton();
	
	        		SharedPreferences settings = activity.getSharedPreferences("PrideVelPrefs", 0);
	        		// An active player is the source of truth. Otherwise the last session's resume
	        		// preferences fill in the title, so the screen is not blank before play.
	        		if (mServer.isActive()) {
	        			refreshPlayingSongStatus();   
	        		}
	        		else {
	        			// Fill in title info from previous player state, if available
	        			String resumeShowDate = settings.getString("resumeShowDate", "");
	        			// An empty resumeShowDate means no saved show, so the screen starts radio
	        			// polling.
	        			if  (resumeShowDate.equals("")) {
	        				songStatus.isRadio = true;
	        				streamTimer.start();
	        			}
	        			else {
	        				streamTimer.cancel();
	        				// A missing resumeMs counts as 0, the start of the show.
	        				int resumeMs = settings.getInt("resumeMs", 0);
	        				if (!resumeShowDate.equals("")) {
	        					Show show = model.getShow(resumeShowDate);
	        					if ((show != null) && (show.isComplete())) {
	        						Log.v("PlayingFragment.onServiceConnected", "Filling in song info from resume data");
	        						setPlayingSongStatus(new AudioService.PlayingSongStatus(false, show, show.findItemAtMs(resumeMs)));
	        					}
	        					else {
	        						Log.e("PlayingFragment.onServiceConnected", "Wanted to update info from resume, but didn't get show data; showdate=" + resumeShowDate);
	        					}
	        				}
	        				else {
	        					Log.e("PlayingFragment.onServiceConnected", "Wanted to update info from resume, but resumeShowDate is null");
	        				}	        				
	        			}
	        		}
        		}
        	}
		
			@Override
			public void onServiceDisconnected(ComponentName className) {
				Log.v("PlayingFragment.onServiceDisconnected","Service is disconnected, mBound=0");
				mBound = false;
				mServer = null;
			}
		};
	}


	private void hideWithFadeOut(int resource) {
		// Fades the view out through UtilStatic. When the faded view is the song context, the
		// favorite star is recomputed afterwards.
		UtilStatic.hideWithFadeOut(getActivity(), fragmentView, resource, new Runnable() {public void run() {
					if (resource == R.id.song_context) {
						updateFavoriteStarVisibility(false);
					}				
				}});
	}
	
	
	private void showWithFadeIn(int resource) {
		View view = fragmentView.findViewById(resource);
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_slower); 
        anim.setAnimationListener(new Animation.AnimationListener() { 
        	public void onAnimationStart(Animation animation) {} 
        	public void onAnimationRepeat(Animation animation) {} 
        	public void onAnimationEnd(Animation animation) {}
        });
        // The view is made visible before the animation starts so the fade-in is drawn; the
        // listener does nothing.
        view.setVisibility(View.VISIBLE);
		view.startAnimation(anim);
	}
	
	
	private void initializeInteractionHandlers() {
		// handle general onclicks for images
		fragmentView.findViewById(R.id.splash_image).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {			
				// Tapping the artist photo toggles the song context overlay.
				boolean visible = !songContextVisible;
				setSongContextVisibility(visible);
			}});			
				
		// register developer screen
		if (AccessManager.hasAccess(Access.DEVELOPER)) {
			View songAbout = fragmentView.findViewById(R.id.song_about);
			songAbout.setVisibility(View.VISIBLE);
			songAbout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if ((songStatus != null) && (songStatus.playlistItem != null)) {
						String artist = songStatus.playlistItem.getFirstArtist();
						// Featured artists are stripped so the search uses the main artist.
						artist = UtilStatic.tweakArtist(artist, EnumSet.of(UtilStatic.ArtistTweak.FEATURINGS));
						if ((artist != null) && (AccessManager.hasAccess(Access.PREMIUM))) {
							Log.v("PlayingFragment.initializeInteractionHandlers", "initializeInteractionHandlers");
							Intent intent = new Intent(getActivity().getApplicationContext(), TabActivityV2.class);
							intent.setAction(Intent.ACTION_SEARCH);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra(SearchManager.QUERY, artist);
							intent.putExtra("searchType", "artist");
							startActivityForResult(intent, 0);						
						}
					}
					setSongContextVisibility(false);
				}});
		}
		
		// when user taps the favorite star marker, bring up song context
		fragmentView.findViewById(R.id.song_favorite_yes_marker).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setSongContextVisibility(true);
			}});
		
		// favorite star onclick
		fragmentView.findViewById(R.id.song_favorite_no).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {			
				// PREMIUM with stored credentials sets the favorite at once through the model and
				// shows a toast. Without credentials, the favorites screen opens carrying this
				// item in favoriteType/favoriteItem extras. Without PREMIUM, the upgrade dialog
				// shows. The key is showNum(showDate) + "_" + itemIx.
				if (AccessManager.hasAccess(Access.PREMIUM)) {
					String plix = ShowResolver.showNum(songStatus.showDate) + "_" + songStatus.itemIx;				
					boolean hasCredentials = WefunkAccount.hasStoredCredentials(getActivity());
					if (hasCredentials) {
						fragmentView.findViewById(R.id.song_favorite_no).setVisibility(View.GONE);
						fragmentView.findViewById(R.id.song_favorite_yes).setVisibility(View.VISIBLE);
						model.getWefunkFavoriteLists().setFavorite(FavoriteType.SONG, plix, true);
					    String message = "Added to favorite songs";
					    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
					    toast.setGravity(Gravity.CENTER, 0, 0);
					    toast.show();
					}
					else {
						Intent intent = new Intent(getActivity().getApplicationContext(), TabActivityV2.class);
						intent.setAction("com.pridevel.radioapp.SCREEN_FAVORITES");
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.putExtra("favoriteType", FavoriteType.SONG.toString());
						intent.putExtra("favoriteItem", plix);
						Log.v("PlayingFragment.initializeInteractionHandlers().new OnClickListener() {...}.onClick for FavoritesFragment", "added favoriteItem");
						startActivityForResult(intent, 0);						
					}
				} else {
				    AccessManager.showUpgradeDialog(getActivity(), "Favorite tagging");
				}
				// These updates run after every branch, so the star ends in the set state and the
				// overlay closes.
				fragmentView.findViewById(R.id.song_favorite_yes).setVisibility(View.VISIBLE);
				fragmentView.findViewById(R.id.song_favorite_yes_marker).setVisibility(View.VISIBLE);
				fragmentView.findViewById(R.id.song_favorite_no).setVisibility(View.GONE);
                setSongContextVisibility(false);
			}});

		// favorite star onclick
		fragmentView.findViewById(R.id.song_favorite_yes).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {			
				// Mirror of the add handler, clearing the favorite instead. Its no-credentials
				// branch opens the favorites screen without item extras.
				if (AccessManager.hasAccess(Access.PREMIUM)) {
					boolean hasCredentials = WefunkAccount.hasStoredCredentials(getActivity());
					if (hasCredentials) {
						fragmentView.findViewById(R.id.song_favorite_no).setVisibility(View.VISIBLE);
						fragmentView.findViewById(R.id.song_favorite_yes).setVisibility(View.GONE);
						String plix = ShowResolver.showNum(songStatus.showDate) + "_" + songStatus.itemIx;
						model.getWefunkFavoriteLists().setFavorite(FavoriteType.SONG, plix, false);
					    String message = "Removed from favorite songs";
					    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
					    toast.setGravity(Gravity.CENTER, 0, -5);
					    toast.show();
					}
					else {
						Intent intent = new Intent(getActivity().getApplicationContext(), TabActivityV2.class);
						intent.setAction("com.pridevel.radioapp.SCREEN_FAVORITES");
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivityForResult(intent, 0);						
					}
				} else {
				    AccessManager.showUpgradeDialog(getActivity(), "Favorite tagging");
				}
				// These run after every branch, so the star ends in the unset state and the
				// overlay closes.
				fragmentView.findViewById(R.id.song_favorite_yes).setVisibility(View.GONE);
				fragmentView.findViewById(R.id.song_favorite_yes_marker).setVisibility(View.GONE);
				fragmentView.findViewById(R.id.song_favorite_no).setVisibility(View.VISIBLE);
                setSongContextVisibility(false);
			}});
		
		// share button onclick
		fragmentView.findViewById(R.id.song_share).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {			
				// Shares the item's URL as plain text through the system chooser. With no URL
				// nothing is shared, and with no item at all the overlay stays open.
				if ((songStatus != null) && (songStatus.playlistItem != null)) {
					String shareText = songStatus.playlistItem.getURL();
					if (shareText != null) {
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						sendIntent.setType("text/plain");
						startActivity(Intent.createChooser(sendIntent, "Share Song"));
					}
	                setSongContextVisibility(false);
				}
			}});										
		
		// share button long click opens an mp3 store link
		fragmentView.findViewById(R.id.song_share).setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {			
				boolean handled = false;
				// Needs both artist and title. Featured artists and periods are stripped from the
				// artist and parenthesized parts from the title, then the joined query is
				// URL-encoded into a store search link and opened. Returning false leaves the long
				// press unconsumed.
				if ((songStatus != null) && (songStatus.playlistItem != null)) {
					String artist = songStatus.playlistItem.getFirstArtist();
					String title = songStatus.playlistItem.getFirstTitle();
					if ((artist != null) && (title != null)) {
						artist = UtilStatic.tweakArtist(artist, EnumSet.of(UtilStatic.ArtistTweak.FEATURINGS, UtilStatic.ArtistTweak.PERIODS));
						title = UtilStatic.tweakTitle(title, EnumSet.of(UtilStatic.TitleTweak.PARENTHESES));
						String queryText = artist + " " + title;
						String url = null;
						try {
							url = "http://www.clickout.example/gclickout.plx?direct/amazon_mp3/" + URLEncoder.encode(queryText, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							return (false);
						}
						Intent webIntent = new Intent(Intent.ACTION_VIEW);
						webIntent.setData(Uri.parse(url));
						startActivity(webIntent);
						handled = true;
					}
				}
				return (handled);
			}});
		
		// song context (closes when pressed)		
		fragmentView.findViewById(R.id.song_context).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {			
				setSongContextVisibility(false);
			}});

		// low memory warning
		fragmentView.findViewById(R.id.low_memory_warning).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {			
				showLowMemoryDialog();
			}});
						
		// play button on long click
		final View.OnLongClickListener playButtonOnLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
            	// A long press on any of the play-state buttons stops audio outright; the press is
            	// always consumed.
            	if ((mBound) && (mServer != null)) {
    				mServer.stopAudio(true);
            	}
            	return (true);
            }};
        
		// play button onclick
        View.OnClickListener playButtonOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Log.v("PlayingFragment.pause.onClick", "Got play/pause button click, mBound=" + mBound);
            	// With an active player, the click pauses unless the player is PAUSED or NULL, in
            	// which case it resumes. With no active player, the pending spinner shows at once
            	// and AudioService starts with the saved show and position, or with radio=1 when
            	// no show is saved.
            	if (mServer != null) {
            		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);	
	            	if (mServer.isActive()) {	        				            
	            		Log.v("PlayingFragment.pause.onClick", "Got pause click, telling AudioService to stop");
	    				if ((mServer.playerState != PlayerState.PAUSED) && (mServer.playerState != PlayerState.NULL)) {
	    					mServer.stopAudio(true);	            					
	    				} else {
	            			mServer.start();
	            		}
            			updatePlayButton();
	            	}
	            	else {
	            		setPlayButtonState(1);
	            		Log.v("PlayingFragment.pause.onClick", "Got play click (no audio playing)");
	            		Intent intent = new Intent(view.getContext(), AudioService.class);
	            		SharedPreferences settings = getActivity().getSharedPreferences("PrideVelPrefs", 0);
	            		if (!(settings.getString("resumeShowDate", "").equals(""))) {
	            			intent.putExtra("showDate", settings.getString("resumeShowDate", ""));
	            			// Clearing playlistItem makes the service's next status count as new,
	            			// even for the same item.
	            			songStatus.playlistItem = null;
	            			// A position of 0 is not sent.
	            			if (settings.getInt("resumeMs", 0) > 0) {
	            				intent.putExtra("ms", settings.getInt("resumeMs", 0));
	            			}
	            		} else {
	        				intent.putExtra("radio", 1);
	            		}
	    				getActivity().startService(intent);
	            	}
            	}
            }};
            
        // All three overlaid buttons share one handler, so whichever is visible responds the same
        // way.
        fragmentView.findViewById(R.id.pause).setOnClickListener(playButtonOnClick);
        fragmentView.findViewById(R.id.play).setOnClickListener(playButtonOnClick);
        fragmentView.findViewById(R.id.play_pending).setOnClickListener(playButtonOnClick);
        fragmentView.findViewById(R.id.pause).setOnLongClickListener(playButtonOnLongClick);
        fragmentView.findViewById(R.id.play).setOnLongClickListener(playButtonOnLongClick);
        fragmentView.findViewById(R.id.play_pending).setOnLongClickListener(playButtonOnLongClick);
		

        // prev/next song buttons onclick
        fragmentView.findViewById(R.id.prev).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
        		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);	
        		playerSeekPrev();
            }});
        
        fragmentView.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
        		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);	
        		playerSeekNext();
            }});
	}


	protected void showLowMemoryDialog() {
		// OK switches the application out of low-memory mode; Cancel does nothing. The fragment
		// must be attached.
		final Activity activity = getActivity();
		if (!activity.isFinishing()) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);      		    
		    alertDialog.setTitle("Low Memory");
		    alertDialog.setMessage(activity.getString(R.string.low_memory_dialog));
		    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {		        	
		        	if (activity != null) {
		        		((MainApplication) activity.getApplication()).setLowMemoryMode(false, true);
		        	}
		        }});
		    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        }});
		    alertDialog.show();
		}
	}


	protected void setSongContextVisibility(boolean visible) {
		// Uses getActivity(), so callers must be attached.
		Activity activity = getActivity();
		setSongContextVisibility(activity, visible);
		
	}
	
	
	protected void setSongContextVisibility(Activity activity, boolean visible) {
		// With display_hide_actionbar_playing set, the action bar shows and hides with the overlay
		// on every call, even when the overlay state is unchanged. The host must then be a
		// SherlockFragmentActivity.
		SharedPreferences settings = activity.getSharedPreferences("PrideVelPrefs", 0);
		boolean hideActionBarOnPlaying = settings.getBoolean("display_hide_actionbar_playing", false);
		if (hideActionBarOnPlaying) {
			if (visible) {
				((SherlockFragmentActivity) activity).getSupportActionBar().show();
			} else {
				((SherlockFragmentActivity) activity).getSupportActionBar().hide();
			}
		}
        // The fade runs only on a real change, which keeps songContextVisible in step with the
        // view.
        if (visible != songContextVisible) {
            if (visible) {
                showWithFadeIn(R.id.song_context);
                songContextVisible = true;
            } else {
                hideWithFadeOut(R.id.song_context);
                songContextVisible = false;
            }
        }
	}
	
	private void setFavoriteStarVisibility(boolean visible) {
		// The "yes" and "no" stars are mutually exclusive. The marker outside the overlay follows
		// "yes".
		int visibility = visible ? View.VISIBLE : View.GONE;
		int unVisibility = visible ? View.GONE : View.VISIBLE;
		Log.v("PlayingFragment.setFavoriteStarVisibility", "visibility=" + visibility);
		fragmentView.findViewById(R.id.song_favorite_yes).setVisibility(visibility);
		fragmentView.findViewById(R.id.song_favorite_no).setVisibility(unVisibility);                            		                            		
		final View favMarker = fragmentView.findViewById(R.id.song_favorite_yes_marker);
		if (visible) {
			if (favMarker.getVisibility() != View.VISIBLE) { 
            	favMarker.setVisibility(View.VISIBLE); 
            }					
		} else {
			fragmentView.findViewById(R.id.song_favorite_yes_marker).setVisibility(visibility);
		}						                            		
	} 
	
	
	private void updateFavoriteStarVisibility(boolean remoteUpdate) {
		// Without PREMIUM and stored credentials, or without a show date and item index, the star
		// reads as not favorite. The account flag is also recorded as a usage parameter.
		boolean hasWefunkAccount  = AccessManager.hasAccess(Access.PREMIUM) && WefunkAccount.hasStoredCredentials(getActivity());
		if (hasWefunkAccount && (songStatus.showDate != null) && (songStatus.itemIx != null)) {
			String plix = ShowResolver.showNum(songStatus.showDate) + "_" + songStatus.itemIx;
			boolean isFavorite = MainApplication.getModel().getWefunkFavoriteLists().getFavorite(FavoriteType.SONG, plix, remoteUpdate);
			setFavoriteStarVisibility(isFavorite);
		}
		else {
			setFavoriteStarVisibility(false);
		}
		UsageStats.setGlobalParameter("hasWefunkAccount", hasWefunkAccount ? "yes" : "no");
	} 
	
	private void playerSeekNext() {
		// Only on-demand playback that is currently playing can seek. The flag makes the resulting
		// new item use the seek delay.
		if ((mServer != null) && (mServer.isPlaying()) && (!mServer.isRadio())) {
			newItemIsFromSeek = true;
			mServer.seekNextItem();
		}
	}

	
	private void playerSeekPrev() {
		if ((mServer != null) && (mServer.isPlaying()) && (!mServer.isRadio())) {
			newItemIsFromSeek = true;
			mServer.seekPreviousItem();
		}
	}

	
	/**
	 * Runs from artistMetaTimer. With no artist, or in low-memory mode, the photo is cleared. An
	 * artist already loaded (ignoring case) is left as is. Otherwise metadata is requested and
	 * answered in UpdateArtistMetaCallback.
	 */
	private void updateCurrentArtistImage() {
		if (songStatus.playlistItem != null) {
			boolean doRemoteRequest = true;
			String firstArtist = songStatus.playlistItem.getFirstArtist();
			if ((firstArtist == null) || (MainApplication.isLowMemoryMode())) {
				doRemoteRequest = false;
				handleArtistMetaUpdate(null);
			} else {
				Log.v("PlayingFragment.updateCurrentArtistImage", "loadedImageArtistQuery=" + loadedArtistImageQuery);					
				Log.v("PlayingFragment.updateCurrentArtistImage", "current firstArtist=" + firstArtist);					
				if (firstArtist.equalsIgnoreCase(loadedArtistImageQuery)) {
					doRemoteRequest = false;
				}
			}
			if (doRemoteRequest) {
				ArtistMetaProvider.request(getActivity(), firstArtist, updateArtistMetaCallback);
			}
		}
	}
	
	
	/**
	 * Picks an image for the splash view's size and the screen density. When detached, or when the
	 * view is missing, it passes 900, 900 and 300 instead. Null metadata gives null.
	 */
	private ArtistMetaImage imageFromArtistMeta(ArtistMeta artistMeta) {
		ArtistMetaImage image;
		if (artistMeta == null) {
			image = null;
		}
		else {
			View imageView = fragmentView.findViewById(R.id.splash_image);
			DisplayMetrics dm = new DisplayMetrics();
			Activity activity = getActivity();
			if ((activity == null) || (imageView == null)) {
				image = artistMeta.getRandomImage(900, 900, 300);
			}
			else {
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				int displayDpi = dm.densityDpi; 
				image = artistMeta.getRandomImage(imageView.getWidth(), imageView.getHeight(), displayDpi);
			}				
		}
		return (image);
	}

	
	private void handleArtistMetaUpdate(ArtistMeta artistMeta) {
		if (artistMeta == null) {
			// Null metadata becomes an empty query with no image, which fades the current photo
			// out.
			handleArtistMetaUpdate("", null);
		} else {
			Log.v("PlayingFragment.handleArtistMetaUpdate", "got artistMeta update, artist=" + artistMeta.getArtist());					
			Log.v("PlayingFragment.handleArtistMetaUpdate", "got artistMeta update, query=" + artistMeta.getQuery());					
			String artist = artistMeta.getQuery();
			ArtistMetaImage image = imageFromArtistMeta(artistMeta);
			handleArtistMetaUpdate(artist, image);
		}
	}

	
	private void handleArtistMetaUpdate(String artist, ArtistMetaImage image) {
		Log.v("PlayingFragment.handleArtistMetaUpdate", "called, artist=" + artist);					
		Log.v("PlayingFragment.handleArtistMetaUpdate", "image=" + image);					
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
        Runnable runnable = new Runnable() {
            @Override
			public void run()
            {
            	// Runs on the executor thread, so the download and decode stay off the UI thread,
            	// and only the fader update is posted back. It returns early when detached or when
            	// the context or splash view is gone.
            	Activity activity = getActivity();
            	if (activity != null) {
            		String imageUrl = (image != null) ? image.getUrl() : null;
		        	final Bitmap bitmap;
		        	if ((imageUrl == null) || (MainApplication.isLowMemoryMode())) {
		        		bitmap = null;
		        	} else {
			    		Context context = activity.getApplicationContext();
			    		if (context == null) {
							return;
			    		}
						View imageView = fragmentView.findViewById(R.id.splash_image);
					    if (imageView == null) {
							return;
					    }
					    // The ratio is floored before use: a ratio of 2.7 gives a sample size of 2
					    // (half width and height). A ratio below 1 gives 0, which bitmapFromUrl
					    // ignores.
					    int inSampleSize = (int) Math.round(Math.floor((UtilStatic.getScaledChildResolutionRatio(image.getWidth(),
					    																						image.getHeight(),
					    																						imageView.getWidth(),  
					    																						imageView.getHeight()))));
					    bitmap = bitmapFromUrl(context, image.getUrl(), inSampleSize);				    
		        	}
		        	// Set even when no bitmap was loaded, so the same artist is not requested
		        	// again until the item's artist changes.
		        	loadedArtistImageQuery = artist;
	            	activity.runOnUiThread(new Runnable() { public void run() {
	        			imageFader.updateBitmap(bitmap);
	            	}});
            	}
            }
        };        	                    
    	executor.execute(runnable);
	}

	/**
	 * Pushes the current song to the service's remote control client and, outside low-memory mode,
	 * adds the artwork. Exceptions while editing metadata are ignored.
	 */
	private void updateRemoteControlInfo(Bitmap bitmap) {
	    if (mServer != null) {
	    	RemoteControlClient remoteControlClient = mServer.getRemoteControlClient();
	    	if (remoteControlClient != null) {
	    		Log.v("PlayingFragment.updateRemoteControlInfo", "updateRemoteControlInfo");
	    		mServer.setRemoteControlPlayingSong();
	    		if ((bitmap != null) && (!MainApplication.isLowMemoryMode())) {
		    		try {	    			
		    			RemoteControlClient.MetadataEditor mediaEditor = remoteControlClient.editMetadata(false);
		    			mediaEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
		    			mediaEditor.apply();
		    		}
		    		catch (Exception e) {
		    		}
	    		}
	    	}
	    }
	}
	

	/**
	 * Returns null in low-memory mode or on any caught failure. A null sample size, or one below
	 * 1, keeps the decoder default. An OutOfMemoryError is reported to the application.
	 */
	private Bitmap bitmapFromUrl(Context context, String url, Integer inSampleSize) {
        Bitmap bitmap = null;
        if (!MainApplication.isLowMemoryMode()) {
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	if ((inSampleSize != null) && (inSampleSize >= 1)) {
        		options.inSampleSize = inSampleSize;
        	}
        	options.inPurgeable = true;
        	options.inInputShareable = true;
        	try {
	            // The object from fetch is cast to an InputStream and closed after decoding.
	            InputStream stream = (InputStream) fetch(url);
	            bitmap = BitmapFactory.decodeStream(stream, null, options);
	            stream.close();
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch(IOException e) {
	            e.printStackTrace();
	        } catch (NullPointerException e) {
	        	e.printStackTrace();
	        } catch (OutOfMemoryError e) {
		        ((MainApplication) getActivity().getApplication()).handleOutOfMemoryError(e, "PlayingFragment.imageFromUrl");				        			        	
	        }
        }
		return (bitmap);
	}

	
	/**
	 * Opens the address and returns whatever content object URL.getContent produces; a malformed
	 * address throws MalformedURLException.
	 */
	public Object fetch(String address) throws MalformedURLException,IOException, NullPointerException {
        URL url = new URL(address);
        Object content = url.getContent();
        return content;
    }    
	
	
	/**
	 * Registered on the activity in onStart and removed in unregisterResponseReceivers from
	 * onStop. Each filter carries the DEFAULT category.
	 */
	private void registerResponseReceivers() {
		Log.v("PlayingFragment.registerResponseReceivers", "Registering response receivers");
		Activity activity = getActivity();
		IntentFilter playingSongResponseFilter = new IntentFilter("com.pridevel.radioapp.NEW_DATA_PLAYING");		
		playingSongResponseFilter.addCategory(Intent.CATEGORY_DEFAULT);	
	    playingSongReceiver = new PlayingSongReceiver();
	    activity.registerReceiver(playingSongReceiver, playingSongResponseFilter);
		IntentFilter lowMemoryResponseFilter = new IntentFilter("com.pridevel.radioapp.LOW_MEMORY");		
		lowMemoryResponseFilter.addCategory(Intent.CATEGORY_DEFAULT);	
	    lowMemoryReceiver = new LowMemoryReceiver();
	    activity.registerReceiver(lowMemoryReceiver, lowMemoryResponseFilter);
	}


	private void unregisterResponseReceivers() {
		// Failures, such as a receiver already removed, are ignored. A reference is nulled only
		// after a successful unregister.
		if (playingSongReceiver != null) {
			try {
		        getActivity().unregisterReceiver(playingSongReceiver);
		        playingSongReceiver = null;
			}
			catch (Exception e) {
			}
		}	
		if (lowMemoryReceiver != null) {
			try {
		        getActivity().unregisterReceiver(lowMemoryReceiver);
		        lowMemoryReceiver = null;
			}
			catch (Exception e) {
			}
		}	
	}
	
	
	private class PlayingSongReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			// Any broadcast from the service cancels radio polling first.
			streamTimer.cancel();
	        Log.v("PlayingFragment.PlayingSongReceiver", "onReceive() called");
	        Bundle extras = intent.getExtras();
	        String event = extras.getString("event");
	        Log.v("PlayingFragment.PlayingSongReceiver", "event=" + event);
	        // "newItem" prefers the bound service's full status. When not bound, it builds a
	        // status from the extras, and updateCurrentShowCallback fills in the show once it
	        // loads.
	        if (event.equals("newItem")) {
	        	if ((mServer != null) && (mServer.isActive())) {
	        		refreshPlayingSongStatus();
	        	} else {
	        		Log.v("PlayingFragment.PlayingSongReceiver", "Not bound, Had to fall back on data in intent!");
	        		setPlayingSongStatus(new AudioService.PlayingSongStatus(extras.getBoolean("isRadio", false), model, extras.getString("showDate"), extras.getString("ix"), updateCurrentShowCallback));
	        	}
	        }
	        else if (event.equals("playState")) {
	        	Log.v("PlayingFragment.PlayingSongReceiver", "Play state updated");
	        	// "playState" refreshes the button, then the status if the service is active.
	        	updatePlayButton();
	        	if ((mServer != null) && (mServer.isActive())) {
	        		refreshPlayingSongStatus();
	        	}
	        }
	        else {
	        	Log.v("PlayingFragment.PlayingSongReceiver", "Unhandled event =" + event);
	        }
	    }
	}	
	
	private class LowMemoryReceiver extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			// Applies the broadcast's isLowMemory flag only while a view exists, and confirms
			// leaving low-memory mode with a toast.
			if (fragmentView != null) {
				boolean isLowMemory = intent.getBooleanExtra("isLowMemory", false);
				setLowMemoryMode(isLowMemory);
				if (!isLowMemory) {
					Activity activity = getActivity();
					if (activity != null) {
						Toast toast = Toast.makeText(activity, "Enabled artist photos", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
			}
	    }
	}	
	
	
	private void setLowMemoryMode(boolean isLowMemory) {
		if (fragmentView != null) {			
			ImageView splashImageView = (ImageView) fragmentView.findViewById(R.id.splash_image);
			View bottomView = fragmentView.findViewById(R.id.bottom_container);
			int bottomViewPaddingTop = fragmentView.getResources().getDimensionPixelSize(R.dimen.playing_bottom_container_padding_top); 
			View lowMemoryWarning = fragmentView.findViewById(R.id.low_memory_warning);
			// Low memory: show the warning, drop the splash drawable and the bottom gradient for a
			// flat darker background, and clear both artist images with their soft reference.
			if (isLowMemory) {
				lowMemoryWarning.setVisibility(View.VISIBLE);
				splashImageView.setImageDrawable(null);
				splashImageView.setBackgroundResource(R.color.splashBackgroundDarker);
				bottomView.setBackgroundDrawable(null);			
				bottomView.setPadding(0, bottomViewPaddingTop, 0, 0);
				if (imageFader != null) {
					imageFader.clearBitmap(true);
				}
			}
			else {
				// Normal mode restores the splash image and then the bottom gradient. An
				// OutOfMemoryError on the splash skips the gradient.
				lowMemoryWarning.setVisibility(View.GONE);
				boolean errors = false;
				splashImageView.setBackgroundDrawable(null);	
				try {
					splashImageView.setImageResource(R.drawable.splashimage);
				} catch (OutOfMemoryError e) {
	        		Activity activity = getActivity();
	        		// When detached, return without recording previousLowMemoryMode, so onResume
	        		// will apply the mode again.
	        		if (activity == null) {
						return;
	        		}
		    		((MainApplication) activity.getApplication()).handleOutOfMemoryError(e, "setLowMemoryMode(splashImage)");				        			        		
		    		errors = true;
				}
				if (!errors) {
					try {
						bottomView.setBackgroundResource(R.drawable.gradient_bottom_black_40pct_subtle);
						bottomView.setPadding(0, bottomViewPaddingTop, 0, 0);
					} catch (OutOfMemoryError e) {
		        		Activity activity = getActivity();
		        		if (activity == null) {
							return;
		        		}
			    		((MainApplication) activity.getApplication()).handleOutOfMemoryError(e, "setLowMemoryMode(bottomImage)");				        			        		
					}
				}
			}
			// Recorded for onResume's change check.
			previousLowMemoryMode = isLowMemory;
		}
	}
	
	
	/**
	 * Drops answers whose query differs from the tweaked first artist of the current item, so a
	 * slow answer for an earlier song cannot replace the photo.
	 */
	private class UpdateArtistMetaCallback extends Model.ObjectCallback {
	
		@Override
		public void send(final Object object) {
			ArtistMeta artistMeta = (ArtistMeta) object;
			Log.v("PlayingFragment.UpdateArtistMetaCallback.send", "Got callback!");									
			if (artistMeta == null) {
				Log.e("PlayingFragment.UpdateArtistMetaCallback", "UpdateArtistMetaCallback called with artistMeta=null");
			}
			else {
				Log.v("PlayingFragment.UpdateArtistMetaCallback.send", "got artistMeta response with query=" + artistMeta.getQuery());
				if ((songStatus != null) && (songStatus.playlistItem != null)) {
					String currentFirstArtist = songStatus.playlistItem.getFirstArtist();
					if (currentFirstArtist != null) {
						boolean queryMatch = artistMeta.getQuery().equals(UtilStatic.tweakArtist(currentFirstArtist));
						Log.v("PlayingFragment.UpdateArtistMetaCallback.send", "MATCH=" + queryMatch);								
						if (queryMatch) {
							Log.v("PlayingFragment.UpdateArtistMetaCallback.send", "Calling handleArtistMetaUpdate()");								
							handleArtistMetaUpdate(artistMeta);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Receives a show loaded after a status was built from broadcast extras. It is applied only if
	 * it matches the show still displayed, keeping itemIx and isRadio, and only when setShow
	 * accepts it.
	 */
	private class UpdateCurrentShowCallback extends Model.ObjectCallback {
	
		@Override
		public void send(final Object object) {
			Show show = (Show) object;
			if ((show != null) && (songStatus.showDate != null) && (show.getShowDate().equals(songStatus.showDate))) {
				AudioService.PlayingSongStatus newPlayingSongStatus = new AudioService.PlayingSongStatus(songStatus.isRadio, model, songStatus.showDate, songStatus.itemIx, null);
				if (newPlayingSongStatus.setShow(show)) {
					setPlayingSongStatus(newPlayingSongStatus);
				}
			}
		}
	}
	
	
	/**
	 * StreamTimer's callback for radio items. The work is posted to the UI thread because it
	 * touches views. The item is applied only while radio is still current, as part of the
	 * stream's current show.
	 */
	private class UpdateRadioPlaylistItemCallback implements Model.StreamPlaylistItemCallback {

		@Override
		public void send(final PlaylistItem playlistItem, final Stream stream) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (songStatus.isRadio) {
							setPlayingSongStatus(new AudioService.PlayingSongStatus(true, stream.getCurrentShow(), playlistItem));
						}
					}});
			}
		}
	
		/**
		 * null: no retry delay is given after an error.
		 */
		@Override
		public Integer getRepeatDelayForError() {
			return null;
		}
	}
	
	
	/**
	 * Task run by artistMetaTimer; it skips the lookup when detached and returns null.
	 */
	private class ArtistMetaTimerTask implements Callable<Integer> {
		
		@Override
		public Integer call() throws Exception {
			if (getActivity() != null) {
				updateCurrentArtistImage();					
			}
			return null;
			}
		}
	
	
	/**
	 * Cross-fades between two stacked ImageViews. Index 0 is the bottom view and index 1 the top
	 * view. It holds the last bitmap through a soft reference so the image can be saved in onPause
	 * without being pinned in memory.
	 */
	private class ImageFader {
	
		private final ImageView[] imageViews;
		private SoftReference<Bitmap> lastBitmapReference = null;
		/**
		 * -1 means no image is showing; 0 or 1 is the index of the view showing the current image.
		 */
		int currentView = -1;
		
		
		
		/**
		 * Derives currentView from what the layout already shows, preferring the top view.
		 */
		public ImageFader(ImageView bottomImageView, ImageView topImageView) {
			imageViews = new ImageView[2];
			imageViews[0] = bottomImageView;
			imageViews[1] = topImageView;
			if (topImageView.getVisibility() == View.VISIBLE) {
				currentView = 1;
			} else if (bottomImageView.getVisibility() == View.VISIBLE) {
				currentView = 0;
			} else {
				currentView = -1;
			}
		}

		
		public void updateBitmap(Bitmap bitmap) {
			updateBitmap(bitmap, true);
		}
	
		
		private void setViewBitmap(int viewIndex, Bitmap bitmap) {
			// Indices outside 0..1 are ignored; a null bitmap clears the view's drawable.
			if ((viewIndex >= 0) && (viewIndex <= 1)) {
				if (bitmap == null) {
					imageViews[viewIndex].setImageDrawable(null);
				} else {
					imageViews[viewIndex].setImageBitmap(bitmap);
				}		
			}
		}

		
		public void updateBitmap(Bitmap bitmap, boolean fadeEffect) {
			// In low-memory mode every bitmap is treated as null.
			if (MainApplication.isLowMemoryMode()) {
				bitmap = null;
			}
			if (bitmap == null) {
				// Without a fade both views hide at once. With a fade, the showing view fades out,
				// and when it is the top view the bottom view is hidden first.
				if (currentView != -1) {
					if (!fadeEffect) {
						imageViews[0].setVisibility(View.GONE);
						imageViews[1].setVisibility(View.GONE);
					}
					else if (currentView == 1) {
		            	imageViews[0].setVisibility(View.GONE);
		            	hideWithFadeOut(imageViews[1]);            		
					} else if (currentView == 0){
		            	hideWithFadeOut(imageViews[0]);
					}
					// else don't bother with anim
				}					
				currentView = -1;
				lastBitmapReference = null;
			} else {
				// Without a fade, the image goes into the bottom view and the top view is hidden.
				if (!fadeEffect) {
					imageViews[1].setVisibility(View.GONE);
					setViewBitmap(0, bitmap);
					imageViews[0].setVisibility(View.VISIBLE);
					currentView = 0;
				}				
				else if (currentView < 1) {
					currentView = 1;
					setViewBitmap(1, bitmap);    					
					showWithFadeIn(imageViews[1]);
				} else {
					currentView = 0;
					setViewBitmap(0, bitmap);    					
					imageViews[0].setVisibility(View.VISIBLE);
					hideWithFadeOut(imageViews[1]);
				}
				// Set after the fades start, so hideWithFadeOut checks the previous bitmap, the
				// one being hidden.
				lastBitmapReference = new SoftReference<Bitmap>(bitmap);
			}
		}
	
		
		public void clearBitmap(boolean clearLastBitmapReference) {
			// Hides and empties both views and leaves currentView at 0. The soft reference is
			// dropped only when asked, so onDestroyView and onStop keep it.
			currentView = 0;
			imageViews[0].setVisibility(View.GONE);
			imageViews[0].setImageDrawable(null);
			imageViews[1].setVisibility(View.GONE);
			imageViews[1].setImageDrawable(null);
			if ((clearLastBitmapReference) && (lastBitmapReference != null)) {
				lastBitmapReference.clear();
				lastBitmapReference = null;
			}
		}
		
		
		public Bitmap getCurrentBitmap() {
			// Null if nothing was set, the reference was cleared, or the collector reclaimed the
			// bitmap.
			return (lastBitmapReference == null ? null : lastBitmapReference.get());
		}
		
		
		private void hideWithFadeOut(final View view) {
			Activity activity = getActivity();
			if (activity != null) {
				boolean doNotAnimate = true;
				// Animates only while the bitmap being hidden is still reachable and not recycled.
				// Otherwise the view is hidden at once, since drawing a recycled bitmap during the
				// fade would fail.
				if (lastBitmapReference != null) {
					Bitmap lastBitmap = lastBitmapReference.get();
					if ((lastBitmap != null) && (!lastBitmap.isRecycled())) {
						doNotAnimate = false;
					}
				}
				if (doNotAnimate) {
	        		view.setVisibility(View.GONE);
	        		Log.v("PlayingFragment.ImageFader.hideWithFadeOut", "BITMAP MAY BE RECYCLED, NO ANIMATION!");
				} else {				
					Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadeout_slower); 
			        anim.setAnimationListener(new Animation.AnimationListener() { 
			        	public void onAnimationStart(Animation animation) {} 
			        	public void onAnimationRepeat(Animation animation) {} 
			        	public void onAnimationEnd(Animation animation) {
			        		view.setVisibility(View.GONE);
			        		// Only a view whose runtime class is exactly ImageView has its
			        		// drawable released after fading.
			        		if (view.getClass().getName().equals("android.widget.ImageView")) {
			        			((ImageView) view).setImageDrawable(null);
			        		}
			        	}
			        });
					view.startAnimation(anim);
				}
			}
		}


		private void showWithFadeIn(final View view) {
			Activity activity = getActivity();
			if (activity != null) {
				Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fadein_slower); 
		        anim.setAnimationListener(new Animation.AnimationListener() { 
		        	public void onAnimationStart(Animation animation) {} 
		        	public void onAnimationRepeat(Animation animation) {} 
		        	public void onAnimationEnd(Animation animation) {				        		
		        	}
		        });
				// The view is made visible before the animation starts so the fade-in is drawn.
				view.setVisibility(View.VISIBLE);
				view.startAnimation(anim);
			}
		}
		
	}
	
	
	/**
	 * Implemented by the host activity to learn which item became current; itemIx is the same
	 * index used in favorite keys.
	 */
	public interface PlayingChangeListener {
		public void onPlayingSongChange(boolean isRadio, String showDate, String itemIx);
	}


	@Override
	public String getDetails() {
		// The current item's full text, or null before any item is known.
		return ((songStatus.playlistItem != null) ? songStatus.playlistItem.getItemText() : null);
	}

	
	@Override
	public Integer getIconResourceId() {
		return R.drawable.ic_ab_play_fullopacity;
	}

	
}
