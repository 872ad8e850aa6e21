/*
 * Plays archived shows and a live radio stream through one MediaPlayer, inside an Android service
 * that can be both started and bound. Intents with a "showDate" or "radio" extra pass through
 * onStartCommand to resolveShowFromIntent, which picks a downloaded file, a recently cached stream
 * URL or an async URL lookup. handleStreamUrl then registers headset, call, network and
 * media-button listeners, prepares the player asynchronously and shows a foreground notification,
 * while other intents carry transport actions from that notification. A rescheduling
 * CheckCurrentItem task, run on the main thread, maps the playback position to a playlist item and
 * broadcasts changes; playerState drives both the broadcasts and the remote control client. Stops,
 * errors, completions and focus loss end in handleMediaStopped, which may chain the next show, and
 * in resetMedia, which releases the player and clears the show state.
 */
package com.pridevel.radioapp.audioplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pridevel.radioapp.BrowseFragment;
import com.pridevel.radioapp.MainApplication;
import com.pridevel.radioapp.R;
import com.pridevel.radioapp.TabActivityV2;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.ModelJson;
import com.pridevel.radioapp.global.ShowResolver;
import com.pridevel.radioapp.global.ShowsList;
import com.pridevel.radioapp.global.UsageStats;
import com.pridevel.radioapp.global.UtilStatic;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.objects.Stream;
import com.pridevel.radioapp.global.remoteproviders.WefunkStreamUrlProvider;
import com.pridevel.radioapp.util.RepeatableTimerTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioService extends Service
        implements MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnSeekCompleteListener,
            MediaController.MediaPlayerControl, MediaPlayer.OnErrorListener
{
    /**
     * One notification id is shared by startForeground, notify and cancel, so each rebuild
     * replaces the same ongoing notification instead of adding another.
     */
    private static final int ONGOING_STATUS_NOTIFICATION = 1;
    /**
     * getCachedStreamUrl multiplies this by 1000, so a cached URL is reused for up to 1,200,000 ms
     * after it was stored.
     */
    private static final int STREAM_URL_CACHE_EXPIRES_SECONDS = 1200; // 20 minutes
    /**
     * handleMediaStopped treats a stop that comes within 500 ms of stopAudio setting lastStopTime
     * as requested, and then skips the end-of-show and early-end handling.
     */
    private static final long EXPECTED_MAX_STOP_TIME_MS = 500;
    /**
     * 1000 * 60 * 2 = 120,000 ms. networkChangedRecently reports a change younger than this, and
     * the error toasts then blame the network.
     */
    private static final long NETWORK_CHANGE_TIME_THRESHOLD_MS = 1000 * 60 * 2;
    /**
     * For radio, CheckCurrentItem subtracts this (plus any paused time) from the stream position
     * before the playlist lookup, and adds it back when timing the next check.
     */
    public static final int RADIOSTREAM_BUFFER_COMPENSATION_MS = 31500;
    /**
     * 1000 * 60 * 5 = 300,000 ms. pause() arms releasePausedPlayerTimer with this delay, and the
     * player is stopped if it is still paused then.
     */
    private static final int RELEASE_PAUSED_AUDIO_DELAY_MS = 1000 * 60 * 5;
    /**
     * Metadata key passed to putBitmap in setRemoteControlPlayingSong, always with a null bitmap.
     */
    public static final int REMOTECONTROL_METADATA_KEY_ARTWORK = 100;
    /**
     * checkIntentAction runs these actions only while playback counts as active, except STOP,
     * which is honoured in any state. The notification buttons send PLAY_PAUSE, NEXT, PREVIOUS and
     * STOP.
     */
    public static final String ACTION_AUDIO_PLAY = "com.pridevel.radioapp.AUDIO_PLAY";
    public static final String ACTION_AUDIO_PREVIOUS = "com.pridevel.radioapp.AUDIO_PREVIOUS";
    public static final String ACTION_AUDIO_NEXT = "com.pridevel.radioapp.AUDIO_NEXT";
    public static final String ACTION_AUDIO_PAUSE = "com.pridevel.radioapp.AUDIO_PAUSE";
    public static final String ACTION_AUDIO_STOP = "com.pridevel.radioapp.AUDIO_STOP";
    public static final String ACTION_AUDIO_PLAY_PAUSE = "com.pridevel.radioapp.AUDIO_PLAY_PAUSE";
    private final boolean radioReconnect = true;
    /**
     * Root of the radio stream URL that resolveShowFromIntent builds.
     */
    private final String baseUrl = "http://www.radio.example";
    /**
     * Created lazily by setCurrentItemTimer; onDestroy and onUnbind shut it down and null it.
     */
    private ScheduledExecutorService scheduleTaskExecutor;
    /**
     * Pending schedule of the next item check. It is cancelled before each new one is scheduled,
     * so at most one check is queued.
     */
    private ScheduledFuture<?> futureRunnable = null;
    /**
     * Non-null exactly while a player exists. resetMedia and onDestroy release it and leave
     * playerState at NULL.
     */
    private MediaPlayer mediaPlayer;
    IBinder localBinder = new LocalBinder();
    /**
     * Set by onBind and onRebind and cleared by onUnbind. When it is false and no resume is
     * pending, handleMediaStopped stops the service.
     */
    boolean isBound = false;
    /**
     * Held weakly so the service does not keep a closed activity alive. Toasts are dropped once
     * the activity is gone.
     */
    private WeakReference<Activity> boundActivity = null;
    boolean isStarted = false;
    /**
     * Set on MEDIA_INFO_BUFFERING_START and cleared on BUFFERING_END and by resetMedia.
     * isBuffering() combines it with preparing and pendingSeek.
     */
    boolean isBuffering = false;
    /**
     * True only after handleNewShowData has seen a complete show whose date equals
     * currentShowDate. CheckCurrentItem tracks playlist items only while it is true.
     */
    private boolean haveShowInfo = false;
    private boolean isRadio = false;
    /**
     * Key of the show being played. For radio it is replaced by the date of the stream's current
     * show once that show is complete.
     */
    private String currentShowDate;
    private PlaylistItem currentItem;
    private Show currentShow;
    private Stream currentStream;
    /**
     * Added to the player position of archived shows before the playlist lookup. onStartCommand
     * resets it to 0.
     */
    private Integer audioStartOffsetMs;
    /**
     * Set when a start intent asks for a position ("ms" or "ix"). It is cleared once playback is
     * confirmed, by buffering end, or by resetMedia.
     */
    private boolean pendingSeek = false;
    /**
     * Seek target in ms. seekTo can set it before a player exists, onPrepared applies it, and
     * onSeekComplete clears it. updateResumeStatus prefers it over the live position.
     */
    private Integer audioSeekMs;
    /**
     * Playlist index requested by an "ix" extra whose show was not yet complete. handlePendingSeek
     * turns it into a position once the show data arrives.
     */
    private String audioSeekIx;
    /**
     * The lock is made non-reference-counted in onCreate, so the single release in
     * handleMediaStopped undoes any number of acquires made by prepareMedia.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * onPrepared sets this when it has to seek first, so that start() waits for onSeekComplete
     * instead of playing from 0.
     */
    boolean playAfterSeek = false;
    /**
     * True from prepareAsync until CheckCurrentItem sees playback or onInfo reports buffering.
     * While true, isBuffering() returns true.
     */
    private boolean preparing = false;
    private String currentAudioUrl = null;
    // Counts timer runs; after 200 runs without playback the timer stops.
    private Integer checkCurrentItemExecCount = 0;
    /**
     * Static and set in onCreate. The callbacks pass stream and show data that arrive later back
     * into updateRadioInfo and handleNewShowData.
     */
    private static Model model;
    private static Model.ObjectCallback streamUpdateStreamCallback;
    private static Model.ObjectCallback showUpdateShowCallback;
    private BroadcastReceiver headsetConnectionListener;
    private BroadcastReceiver networkStateListener;
    private PhoneStateListener phoneStateListener;
    /**
     * Last call state seen. It stays UNKNOWN until the first ringing or off-hook report, so an
     * IDLE report with no earlier call never resumes audio.
     */
    private enum PhoneState { UNKNOWN, IDLE, RINGING, OFFHOOK }
    private PhoneState phoneState = PhoneState.UNKNOWN;
    /**
     * Time of the last connectivity broadcast, read by networkChangedRecently.
     */
    private Date lastNetworkChangeTime = null;
    private Date lastStopTime = null;
    /**
     * Start of the current pause. start() adds its length to totalPausedTimeMs, which shifts the
     * radio playlist lookup; onPrepared resets both.
     */
    private Date currentPauseTime = null;
    /**
     * Set by prepareMedia. The first successful start logs the time since then and clears it.
     */
    private Date timeStartedBuffering = null;
    private int totalPausedTimeMs = 0;
    /**
     * Follows the MediaPlayer lifecycle, plus STARTED_BUFFERING and NULL. checkIntentAction relies
     * on this order: PREPARED through STOPPED counts as active.
     */
    public enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        STARTED_BUFFERING,
        PAUSED,
        PLAYBACK_COMPLETED,
        STOPPED,
        /** No media player exists */
        NULL,
        ERROR
    }
    public PlayerState playerState = PlayerState.NULL;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private RemoteViews statusNotificationContentView;
    private SfxPlayer sfxPlayer;
    /**
     * Why audio was paused rather than stopped. While it is set, handleMediaStopped keeps the
     * notification and listeners, and start() with no player rebuilds playback from the saved
     * resume preferences.
     */
    public enum ResumeOnCondition {
        CALL_ENDED,
        HEADSET_PLUGGED
    }
    public ResumeOnCondition resumeOnCondition = null;
    private SharedPreferences settings;
    private Bitmap notificationLargeIconBitmap;
    private Handler mHandler;
    /**
     * The focus listener switches between these: 1.0 normally, 0.1 while another app ducks this
     * one.
     */
    private final float defaultVolume = 1.0f;
    private final float duckedVolume = 0.1f;
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = null;
    /**
     * Cache with a single entry: the URL, the show number it belongs to and when it was stored.
     * onError and an early end of audio null the URL so the next play fetches it again.
     */
    private String streamUrlCache;
    private String streamUrlCacheShowNum;
    private Date streamUrlCacheDate;
    /**
     * Created in registerDeviceEventListeners only when the platform has RemoteControlClient.
     * Every update method skips its work while this is null.
     */
    RemoteControlClient remoteControlClient;
    /**
     * A new timer is made for each playback session in handleStreamUrl. pause() arms it and
     * start() cancels it.
     */
    private RepeatableTimerTask releasePausedPlayerTimer;

    /**
     * toString() of these constants becomes the "action" value of the listen events.
     */
    private enum LogPlayingSongEvent { trackStart, trackStop }

    /**
     * Runs when a paused player has waited RELEASE_PAUSED_AUDIO_DELAY_MS. Clearing
     * resumeOnCondition first makes stopAudio remove the notification and listeners, and stop the
     * service if nothing is bound.
     */
    private class ReleasePausedPlayerTask implements Callable<Integer> {
        @Override
        public Integer call() throws Exception {
            resumeOnCondition = null;
            stopAudio(false);
            return null;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.v("AudioService.onCreate", "Creating service");
        // The lock is created here once and reused by every playback session of this service.
        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "prideVelWifiLock");
        // prepareMedia acquires the lock on every prepare, but handleMediaStopped releases it only
        // once; without reference counting that single release is enough.
        wifiLock.setReferenceCounted(false);
        model = MainApplication.getModel();
        sfxPlayer = new SfxPlayer();
        mHandler = new Handler();
        // Stored in static fields so model requests made from anywhere in the service report back
        // to this instance.
        streamUpdateStreamCallback = new StreamUpdateStreamCallback();
        showUpdateShowCallback = new ShowUpdateShowCallback();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        Log.v("AudioService.onStartCommand", "Starting service");
        isStarted = true;
        // Could be actions like MEDIA_BUTTON or other onStartCommand types (e.g. we're just binding to service)
        final boolean isStartAudioAction = checkIntentAction(intent);
        Log.v("AudioService.onStartCommand", "isStartAudioAction = " + isStartAudioAction);
        if (isStartAudioAction)
        {
            // A new show or radio request while a player exists logs the old item as stopped and
            // releases the old player before anything new is set up.
            if (mediaPlayer != null)
            {
                Log.v("AudioService.onStartCommand", "Called with non-null mediaplayer, so resetting");
                logPlayingSong(LogPlayingSongEvent.trackStop);
                resetMedia();
            }
            // Settings, notification and audio managers are fetched only on start requests, so the
            // listeners and notification code that use them depend on a start request having come
            // first.
            settings = getSharedPreferences("PrideVelPrefs", 0);
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Gives up the focus held by the previous session; onPrepared requests it again for
            // the new player.
            if (audioFocusChangeListener != null)
            {
                audioManager.abandonAudioFocus(audioFocusChangeListener);
            }
            Log.v("AudioService.onStartCommand", "Resolving show from intent");
            // Cleared so that a URL or show from the previous request can't leak into this one
            // before resolveShowFromIntent fills them in.
            currentAudioUrl = null;
            currentStream = null;
            currentShow = null;
            audioStartOffsetMs = 0;
            resolveShowFromIntent(intent);
        }
        // START_STICKY asks the system to restart the service after it is killed. A restart with a
        // null intent returns false from checkIntentAction and plays nothing.
        return START_STICKY;
    }

    /**
     * Turns a start intent into an audio URL in this order: a downloaded file, then a cached
     * stream URL no older than 20 minutes, then an async lookup. It also sets up show metadata and
     * any requested seek.
     */
    private void resolveShowFromIntent(Intent intent)
    {
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            pendingSeek = false;
            String url = null;
            String lookupShowNum = null;
            if (extras.containsKey("showDate"))
            {
                isRadio = false;
                currentShowDate = (String) extras.get("showDate");
                haveShowInfo = false;
                currentItem = null;
                currentShow = null;
                // If no show number is resolved, neither url nor lookupShowNum is set, so only
                // metadata is requested and no player is prepared.
                Integer showNum = ShowResolver.showNum(currentShowDate);
                if (showNum != null)
                {
                    // The downloaded audio is looked up in the app's "audio-cache" directory,
                    // under a file named by the show number.
                    final File audioFile = new File(getExternalFilesDir("audio-cache"), showNum.toString());
                    if (audioFile != null)
                    {
                        if (audioFile.exists())
                        {
                            // use downloaded file, which starts faster
                            url = audioFile.getAbsolutePath();
                            Log.v("AudioService.resolveShowFromIntent", "Found cached audio!");
                        }
                        else
                        {
                            final String cachedStreamUrl = getCachedStreamUrl(showNum.toString());
                            if (cachedStreamUrl != null)
                            {
                                // Play immediately and don't do a fresh url retrieval
                                url = cachedStreamUrl;
                            }
                            else
                            {
                                // Nothing in cache; request the stream url
                                lookupShowNum = showNum.toString();
                            }
                        }
                    }
                }
                // A show returned now is used right away. showUpdateShowCallback receives data
                // that arrives later and accepts it only if its date still equals currentShowDate.
                final Show show = model.getShow(currentShowDate, showUpdateShowCallback);
                if (show != null)
                {
                    currentShow = show;
                }
                // Reset again here, so each request starts without a seek and only the "ms" or
                // "ix" branches below turn it on.
                pendingSeek = false;
                // With "ms" the target position is known at once, e.g. ms=600000 makes onPrepared
                // seek to 10 minutes. The item is chosen now only if the playlist is complete.
                if (extras.containsKey("ms"))
                {
                    pendingSeek = true;
                    audioSeekMs = extras.getInt("ms");
                    audioSeekIx = null;
                    if ((show != null) && show.isComplete())
                    {
                        PlaylistItem item = show.findItemAtMs(audioSeekMs);
                        if (item != null)
                        {
                            currentItem = item;
                        }
                    }
                }
                else if (extras.containsKey("ix"))
                {
                    pendingSeek = true;
                    audioSeekIx = extras.getString("ix");
                    if ((show != null) && show.isComplete())
                    {
                        final PlaylistItem item = show.findItemByIx(audioSeekIx);
                        if (item != null)
                        {
                            currentItem = item;
                            audioSeekMs = item.getMsPos();
                            audioSeekIx = null;
                        }
                    }
                }
                else if ((show != null) && show.isComplete())
                {
                    final List<PlaylistItem> playlist = show.getPlaylist();
                    final PlaylistItem playlistItem = playlist.get(0);
                    currentItem = playlistItem;
                }
                // The selection is published before the player exists, so listeners see the chosen
                // show and item while audio is still buffering.
                setRemoteControlPlayingSong();
                broadcastPlayingSong();
                logPlayingSong(LogPlayingSongEvent.trackStart);
            }
            else if (extras.containsKey("radio"))
            {
                // The radio URL is built at once and playback starts without show data. The stream
                // request fills in the current show later through updateRadioInfo.
                isRadio = true;
                pendingSeek = false;
                url = baseUrl + "/play/radio.mp3?" + ModelJson.urlSuffix();
                model.getStream(streamUpdateStreamCallback);
            }
            else
            {
                Log.w("AudioService.resolveShowFromIntent", "Ignoring unhandled intent");
            }
            // The url and lookupShowNum paths exclude each other: a URL plays now, while a lookup
            // plays when requestStreamUrl's callback returns.
            if (url != null)
            {
                handleStreamUrl(url);
            }
            if (lookupShowNum != null)
            {
                requestStreamUrl(lookupShowNum);
            }
        }
    }

    /**
     * Asks the stream URL provider for the show's URL. The callback is built with mHandler, and on
     * success it caches the URL and hands it to handleStreamUrl.
     */
    private void requestStreamUrl(final String lookupShowNum)
    {
        WefunkStreamUrlProvider.request(this, lookupShowNum, new Model.ObjectCallback(mHandler)
        {
            @Override
            public void send(Object result)
            {
                String url = (String) result;
                // A null result or the "ERROR" string ends the session through handleMediaStopped,
                // which stops the service if nothing is bound.
                if ((url == null) || url.equals("ERROR"))
                {
                    Log.v("AudioService.requestStreamUrl(...).new ResultCallback() {...}.send", "ERROR");
                    handleMediaStopped();
                }
                else if (!streamUrlMatchesShowDate(url, currentShowDate))
                {
                    Log.v("AudioService.requestStreamUrl(...).new ObjectCallback() {...}.send", "URL DOESN'T MATCH SHOWDATE, url=" + url);
                    Log.v("AudioService.requestStreamUrl(...).new ObjectCallback() {...}.send", "URL DOESN'T MATCH SHOWDATE, currentShowDate=" + currentShowDate);
                }
                else
                {
                    setCachedStreamUrl(lookupShowNum, url);
                    handleStreamUrl(url);
                }
            }

            @Override
            public Integer getRepeatDelayForError()
            {
                return null;
            }
        });
    }

    /**
     * A plain substring test of the date inside the URL. A null URL or null date always gives
     * false.
     */
    private boolean streamUrlMatchesShowDate(String url, String showDate)
    {
        return ((url != null) && (showDate != null) && url.contains(showDate));
    }

    /**
     * Returns the URL only for the same show number and within 1,200,000 ms of storing. For
     * example, an entry stored 19 minutes ago (1,140,000 ms) is a hit and one stored 21 minutes
     * ago is a miss.
     */
    private String getCachedStreamUrl(String lookupShowNum)
    {
        String url = null;
        if (
                (streamUrlCache != null) &&
                        (streamUrlCacheShowNum != null) &&
                        streamUrlCacheShowNum.equals(lookupShowNum) &&
                        (streamUrlCacheDate != null) &&
                        ((new Date().getTime() - streamUrlCacheDate.getTime()) <= STREAM_URL_CACHE_EXPIRES_SECONDS * 1000))
        {
            Log.v("AudioService.getCachedStreamUrl", "Cache hit! url=" + streamUrlCache);
            url = streamUrlCache;
        }
        return url;
    }

    /**
     * Overwrites the single entry; a URL cached for another show is lost.
     */
    private void setCachedStreamUrl(String lookupShowNum, String url)
    {
        streamUrlCacheShowNum = lookupShowNum;
        streamUrlCache = url;
        streamUrlCacheDate = new Date();
    }

    /**
     * Starts a playback session for the URL only while no player exists (state NULL). Otherwise
     * the URL is stored and the running player is left alone.
     */
    private void handleStreamUrl(String url)
    {
        Log.v("AudioService.handleStreamUrl", "handleStreamUrl, url=" + url);
        currentAudioUrl = url;
        if (playerState != PlayerState.NULL)
        {
            Log.v("AudioService.handleStreamUrl", "Unexpected playerState, state=" + playerState);
            Log.v("AudioService.handleStreamUrl", "Unexpected playerState, mediaPlayer=" + mediaPlayer);
        }
        else
        {
            if ((currentAudioUrl == null) && !isBound)
            {
                stopSelf();
            }
            // Listeners are registered before preparing, so headset unplugs and calls during
            // buffering are already handled.
            registerDeviceEventListeners();
            // A release still pending from an earlier paused player must not stop this one.
            if (releasePausedPlayerTimer != null) releasePausedPlayerTimer.cancel();
            // The timer is bound to ReleasePausedPlayerTask and is only armed later, by pause().
            releasePausedPlayerTimer = new RepeatableTimerTask(new ReleasePausedPlayerTask());
            // prepareMedia moves the state from IDLE to PREPARING, the foreground notification
            // then shows "Starting audio", and the first item check runs at once.
            prepareMedia();
            setForegroundInfo();
            setCurrentItemTimer(0);
        }
    }

    /**
     * Each listener is registered only while its field is null, and unregisterDeviceEventListeners
     * nulls the field, so repeated sessions don't register duplicates.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerDeviceEventListeners()
    {
        if (headsetConnectionListener == null)
        {
            headsetConnectionListener = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // The noisy broadcast is ignored while a resume is already pending, so audio
                    // paused for a call is not handled a second time.
                    if ((resumeOnCondition == null) && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
                    {
                        Log.v("AudioService.registerDeviceEventListeners().new BroadcastReceiver() {...}.onReceive", "Headset disconnected: ACTION_AUDIO_BECOMING_NOISY");
                        // Without the "audio_pause_on_output_disconnect" preference nothing
                        // happens, and playback continues on the speaker.
                        if (settings.getBoolean("audio_pause_on_output_disconnect", false))
                        {
                            Log.v("AudioService.registerDeviceEventListeners().new BroadcastReceiver() {...}.onReceive", "PAUSING audio");
                            broadcastPlayingSong();
                            // By default, we shut down audio completely.
                            // User can override so audio just gets paused. Audio paused for 5 minutes
                            // will get released.
                            if (settings.getBoolean("audio_resume_on_headset_connect", false))
                            {
                                if ((resumeOnCondition == null) &&
                                        (playerState != PlayerState.NULL))
                                {
                                    resumeOnCondition = ResumeOnCondition.HEADSET_PLUGGED;
                                    // pause(false) pauses without logging a track stop, and the
                                    // HEADSET_PLUGGED condition lets a later plug-in resume.
                                    pause(false);
                                }
                            }
                            else
                            {
                                // Without the resume preference, unplugging stops audio fully;
                                // resumeOnCondition is still null here, so the service is torn
                                // down.
                                stopAudio(false);
                            }

                        }
                    }
                    else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
                    {
                        // A "state" extra of 1 means plugged in. Playback resumes only if it was
                        // paused or released for the headset, and the preference is still on.
                        int pluggedState = intent.getIntExtra("state", 0);
                        Log.v("AudioService.registerDeviceEventListeners().new BroadcastReceiver() {...}.onReceive", "Received ACTION_HEADSET_PLUG, pluggedState=" + pluggedState);
                        if ((pluggedState == 1) &&
                                ((playerState == PlayerState.PAUSED) || (playerState == PlayerState.NULL)) &&
                                settings.getBoolean("audio_resume_on_headset_connect", false) &&
                                (resumeOnCondition == ResumeOnCondition.HEADSET_PLUGGED))
                        {
                            Log.v("AudioService.registerDeviceEventListeners().new BroadcastReceiver() {...}.onReceive", "UN-PAUSING audio");
                            // If the paused player has been released, start() rebuilds playback
                            // from the saved resume show and position.
                            start();
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetConnectionListener, intentFilter);
        }
        else
        {
            Log.v("AudioService.registerDeviceEventListeners", "headsetConnectionListener defined, not re-registering");
        }
        if (phoneStateListener == null)
        {
            phoneStateListener = new PhoneStateListener()
            {
                @Override
                public void onCallStateChanged(int state, String incomingNumber)
                {
                    switch (state)
                    {
                        case TelephonyManager.CALL_STATE_RINGING:
                            phoneState = PhoneState.RINGING;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            phoneState = PhoneState.OFFHOOK;
                            Log.v("AudioService.onCallStateChanged", "call state ringing|offhook");
                            if (settings.getBoolean("audio_resume_after_call", false))
                            {
                                if ((resumeOnCondition == null) &&
                                        (playerState != PlayerState.NULL))
                                {
                                    resumeOnCondition = ResumeOnCondition.CALL_ENDED;
                                    pause(false);
                                }
                            }
                            break;

                        // Resumes only when a ringing or off-hook state was seen before, a player
                        // still exists and isn't playing, and the pause came from a call.
                        case TelephonyManager.CALL_STATE_IDLE:
                            Log.v("AudioService.onCallStateChanged", "call state idle");
                            if ((mediaPlayer != null) &&
                                    !isPlaying() &&
                                    (phoneState != PhoneState.IDLE) &&
                                    (phoneState != PhoneState.UNKNOWN)
                                    )
                            {
                                Log.v("AudioService.onCallStateChanged", "calling .start");
                                if (settings.getBoolean("audio_resume_after_call", false) &&
                                        (resumeOnCondition == ResumeOnCondition.CALL_ENDED))
                                {
                                    start();
                                    // The item check runs half a second later, once start() has
                                    // had time to begin playback.
                                    setCurrentItemTimer(500);
                                }
                            }
                            phoneState = PhoneState.IDLE;
                            break;
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };

            // Without a telephony service no call listener is attached, but the field stays
            // non-null, so registration is not retried.
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if(mgr != null)
            {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        else
        {
            Log.v("AudioService.registerDeviceEventListeners", "phoneStateListener defined, not re-registering");
        }
        if (networkStateListener == null)
        {
            // Only records when connectivity last changed. Playback is never touched here; onError
            // and handleMediaStopped read the time through networkChangedRecently.
            networkStateListener = new BroadcastReceiver()
            {
                private String getNetworkStateString(NetworkInfo.State state) {
                    String stateString = "Unknown";
                    switch (state) {
                        case CONNECTED:
                            stateString = "Connected";
                            break;
                        case CONNECTING:
                            stateString = "Connecting";
                            break;
                        case DISCONNECTED:
                            stateString = "Disconnected";
                            break;
                        case DISCONNECTING:
                            stateString = "Disconnecting";
                            break;
                        case SUSPENDED:
                            stateString = "Suspended";
                            break;
                    }
                    return stateString;
                }

                @Override
                public void onReceive(Context context, Intent intent)
                {
                    final ConnectivityManager cm = (ConnectivityManager)
                            getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo info = cm.getActiveNetworkInfo();
                    Log.v("AudioService.registerDeviceEventListeners().new BroadcastReceiver() {...}.onReceive", "Network change!");
                    // Only records the time of the change; playback is not touched here
                    if (info == null)
                    {
                        Log.v("AudioService.registerDeviceEventListeners().new BroadcastReceiver() {...}.onReceive", "getActiveNetworkInfo=" + info);
                    }
                    else
                    {
                        String state = getNetworkStateString(info.getState());
                        Log.v("AudioService.registerDeviceEventListeners().new BroadcastReceiver() {...}.onReceive", "typeName=" + info.getTypeName());
                        Log.v("AudioService.registerDeviceEventListeners().new BroadcastReceiver() {...}.onReceive", "state=" + state);
                        Log.v("AudioService.registerDeviceEventListeners().new BroadcastReceiver() {...}.onReceive", "info=" + info.toString());
                        Date thisTime = new Date();
                        // The gap since the previous change is only logged, e.g. 90,000 ms is
                        // shown as 90 sec.
                        if (lastNetworkChangeTime != null)
                        {
                            long ms = thisTime.getTime() - lastNetworkChangeTime.getTime();
                            Log.v("AudioService.registerDeviceEventListeners", "since last network change, sec=" + ms/1000);
                        }
                        lastNetworkChangeTime = thisTime;
                    }
                }
            };
            registerReceiver(networkStateListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        else
        {
            Log.v("AudioService.registerDeviceEventListeners", "networkStateListener defined, not re-registering");
        }
        // The media-button receiver and the remote control client are registered on every call,
        // not just once like the listeners above.
        final ComponentName remoteControlReceiverName = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(remoteControlReceiverName);
        // The class check keeps devices without RemoteControlClient from touching it. A failed
        // construction is logged and leaves the field as it was.
        if (UtilStatic.classIsSupported("android.media.RemoteControlClient"))
        {
            try
            {
                final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(remoteControlReceiverName);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);
                remoteControlClient = new RemoteControlClient(mediaPendingIntent);
                Log.v("AudioService.registerDeviceEventListeners", "created remoteControlClient = " + remoteControlClient);
            } catch (Exception e)
            {
                Log.v("AudioService.registerDeviceEventListeners", "Error while creating remoteControlClient, see stack trace");
                e.printStackTrace();
            }
        }
        // After registering, the current play state and metadata are pushed at once, so
        // lock-screen controls match this session.
        if (remoteControlClient != null)
        {
            Log.v("AudioService.registerDeviceEventListeners", "calling registerRemoteControlClient");
            audioManager.registerRemoteControlClient(remoteControlClient);
            updateRemoteControlPlaybackState();
            setRemoteControlPlayingSong();
        }
    }

    /**
     * Each listener is removed inside its own try block, so one failure doesn't skip the rest. A
     * field is nulled only after its removal succeeds, so the next registration does not add a
     * duplicate.
     */
    private void unregisterDeviceEventListeners()
    {
        if (headsetConnectionListener != null)
        {
            try { unregisterReceiver(headsetConnectionListener); headsetConnectionListener  = null; } catch (Exception e) { e.printStackTrace(); }
        }
        if (phoneStateListener != null)
        {
            try
            {
                TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if(mgr != null)
                {
                    mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
                phoneStateListener = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (networkStateListener != null)
        {
            try { unregisterReceiver(networkStateListener); networkStateListener = null; } catch (Exception e) { e.printStackTrace(); }
        }
        // audioManager is set only by onStartCommand; before that there is nothing registered with
        // it to undo.
        if (audioManager != null)
        {
            final ComponentName remoteControlReceiverName = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
            audioManager.unregisterMediaButtonEventReceiver(remoteControlReceiverName);
            if (remoteControlClient != null)
            {
                audioManager.unregisterRemoteControlClient(remoteControlClient);
            }
        }
    }

    /**
     * Does nothing when the state is unchanged. Only the states listed below send a play-state
     * broadcast, while the remote control client is updated on every change.
     */
    private void setPlayerState(PlayerState newPlayerState)
    {
        if (newPlayerState != playerState)
        {
            playerState = newPlayerState;
            Log.v("AudioService.setPlayerState", "playerState=" + playerState);

            switch (playerState)
            {
                case PREPARING:
                case STARTED:
                case STARTED_BUFFERING:
                case PAUSED:
                case PLAYBACK_COMPLETED:
                case NULL:
                    broadcastPlayState();
            }
            updateRemoteControlPlaybackState();
        }
    }

    /**
     * Maps playerState to a RemoteControlClient play state: preparing and buffering states show as
     * buffering, completed and released states as stopped.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void updateRemoteControlPlaybackState()
    {
        Log.v("AudioService.updateRemoteControlPlaybackState", "updateRemoteControlPlaybackState");
        if (remoteControlClient != null)
        {
            Integer newRemoteControlClientState = null;
            switch (playerState)
            {
                case IDLE:
                    newRemoteControlClientState = RemoteControlClient.PLAYSTATE_STOPPED;
                    break;
                case INITIALIZED:
                    newRemoteControlClientState = RemoteControlClient.PLAYSTATE_BUFFERING;
                    break;
                case PREPARING:
                    newRemoteControlClientState = RemoteControlClient.PLAYSTATE_BUFFERING;
                    break;
                case PREPARED:
                    newRemoteControlClientState = RemoteControlClient.PLAYSTATE_BUFFERING;
                    break;
                case STARTED:
                    newRemoteControlClientState = RemoteControlClient.PLAYSTATE_PLAYING;
                    break;
                case STARTED_BUFFERING:
                    newRemoteControlClientState = RemoteControlClient.PLAYSTATE_BUFFERING;
                    break;
                case PAUSED:
                    newRemoteControlClientState = RemoteControlClient.PLAYSTATE_PAUSED;
                    break;
                case PLAYBACK_COMPLETED:
                    newRemoteControlClientState = RemoteControlClient.PLAYSTATE_STOPPED;
                    break;
                case STOPPED:
                    newRemoteControlClientState = RemoteControlClient.PLAYSTATE_STOPPED;
                    break;
                case NULL:
                    newRemoteControlClientState = RemoteControlClient.PLAYSTATE_STOPPED;
                    break;
                case ERROR:
                    newRemoteControlClientState = RemoteControlClient.PLAYSTATE_ERROR;
                    break;
            }
            if (newRemoteControlClientState != null)
            {
                Log.v("AudioService.updateRemoteControlPlaybackState", "UPDATING");
                remoteControlClient.setPlaybackState(newRemoteControlClientState);
            }
            // Previous and next are offered only for archived shows, since seekItemOffset ignores
            // radio.
            int transportControlFlags = RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP;
            if (!isRadio())
            {
                transportControlFlags |= RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
            }
            remoteControlClient.setTransportControlFlags(transportControlFlags);
        }
    }

    /**
     * Returns true only for "showDate" or "radio" requests, which the caller then resolves.
     * Transport actions are carried out here, and any other intent is ignored.
     */
    private boolean checkIntentAction(Intent intent)
    {
        boolean isAudioActive = false;
        boolean isStartAudioAction = false;
        if (intent != null)
        {
            // Ordinal range check: PREPARED, STARTED, STARTED_BUFFERING, PAUSED,
            // PLAYBACK_COMPLETED and STOPPED count as active; IDLE, INITIALIZED, PREPARING, NULL
            // and ERROR do not.
            if ((playerState.ordinal() >= PlayerState.PREPARED.ordinal()) && (playerState.ordinal() <= PlayerState.STOPPED.ordinal()))
            {
                isAudioActive = true;
            }
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (extras != null && (extras.containsKey("radio") || extras.containsKey("showDate")))
            {
                // These intents signal that service ought to get ready to start playing
                isStartAudioAction = true;
            }
            else if (isAudioActive && (action != null))
            {
                if (action.equals(ACTION_AUDIO_PLAY))
                {
                    start();
                }
                else if (action.equals(ACTION_AUDIO_PLAY_PAUSE))
                {
                    if (isPlaying()) pause();
                    else start();
                }
                else if (action.equals(ACTION_AUDIO_PAUSE))
                {
                    if (isPlaying()) pause();
                }
                else if (action.equals(ACTION_AUDIO_STOP))
                {
                    // Clearing the resume condition makes stopAudio tear down the notification and
                    // listeners instead of waiting for a resume.
                    resumeOnCondition = null;
                    stopAudio(true);
                }
                else if (action.equals(ACTION_AUDIO_NEXT))
                {
                    seekNextItem();
                }
                else if (action.equals(ACTION_AUDIO_PREVIOUS))
                {
                    seekPreviousItem();
                }
            }
            else if ((action != null) && action.equals(ACTION_AUDIO_STOP))
            {
                Log.v("AudioService.checkIntentAction", "Stopping audio even though is not active");
                resumeOnCondition = null;
                stopAudio(true);
            }
        }
        return isStartAudioAction;
    }

    /**
     * Makes the service foreground with the status notification. The running-services scan
     * afterwards only feeds the log.
     */
    private void setForegroundInfo()
    {
        Log.v("AudioService.setForegroundInfo", "About to set foreground");
        final Notification buildStatusNotification = buildStatusNotification();
        startForeground(ONGOING_STATUS_NOTIFICATION, buildStatusNotification);
        Log.v("AudioService.setForegroundInfo", "service is foreground: " + (isServiceForeground("com.pridevel.radioapp.audioplayer.AudioService") ? 1 : 0));
    }

    /**
     * Re-posts under the same id to replace the shown notification. It relies on
     * notificationManager having been set by onStartCommand.
     */
    private void updateStatusNotification()
    {
        notificationManager.notify(ONGOING_STATUS_NOTIFICATION, buildStatusNotification());
    }

    /**
     * From Honeycomb on, a custom layout with buttons is used; older releases get a plain
     * notification with text only.
     */
    private Notification buildStatusNotification()
    {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            notification = buildStatusNotificationNew();
        }
        else
        {
            notification = buildStatusNotificationOld();
        }
        return notification;
    }

    /**
     * All four service PendingIntents use request code 0 but carry different actions, so the
     * system keeps them as separate intents.
     */
    private Notification buildStatusNotificationNew()
    {
        final Intent showPlayerIntent = new Intent(this, TabActivityV2.class);
        showPlayerIntent.setAction("com.pridevel.radioapp.SCREEN_PLAYER");
        showPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent showPlayerPendingIntent = PendingIntent.getActivity(this, 0, showPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent nextIntent = new Intent(this, AudioService.class);
        nextIntent.setAction(ACTION_AUDIO_NEXT);
        final PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent previousIntent = new Intent(this, AudioService.class);
        previousIntent.setAction(ACTION_AUDIO_PREVIOUS);
        final PendingIntent previousPendingIntent = PendingIntent.getService(this, 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent playIntent = new Intent(this, AudioService.class);
        playIntent.setAction(ACTION_AUDIO_PLAY_PAUSE);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent stopIntent = new Intent(this, AudioService.class);
        stopIntent.setAction(ACTION_AUDIO_STOP);
        final PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Both title lines come from the current state: a paused player is shown in the title, and
        // the item text falls back to "Starting audio" before any item is known.
        final String topLineText = "WEFUNK " + (playerState == PlayerState.PAUSED ? "(paused)" : "Radio");
        String bottomLineText;
        if (currentItem != null)
        {
            bottomLineText = currentItem.getItemText();
        }
        else
        {
            bottomLineText = "Starting audio";
        }
        // The small icon shows the current state, while the play button shows the action a tap
        // will perform, so the two are opposite.
        final int smallIconId = (playerState == PlayerState.PAUSED) ? R.drawable.official_9_av_pause : R.drawable.official_9_av_play;
        if (notificationLargeIconBitmap == null)
        {
            notificationLargeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }
        final int playButtonIconId = (playerState == PlayerState.PAUSED) ? R.drawable.official_9_av_play : R.drawable.official_9_av_pause;
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_small_withbuttons);
        contentView.setTextViewText(R.id.notification_line_one, topLineText);
        contentView.setTextViewText(R.id.notification_line_two, bottomLineText);
        contentView.setOnClickPendingIntent(R.id.notification_play, playPendingIntent);
        contentView.setImageViewResource(R.id.notification_play, playButtonIconId);
        contentView.setOnClickPendingIntent(R.id.notification_collapse, stopPendingIntent);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder
                .setContentIntent(showPlayerPendingIntent)
                .setSmallIcon(smallIconId)
                .setContent(contentView)
                .setOngoing(true);
        final Notification notification = builder.build();
        // From Jelly Bean on, an expanded view adds previous and next buttons. For radio they are
        // made invisible, because seekItemOffset ignores radio.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_big_withbuttons);
            expandedView.setTextViewText(R.id.notification_line_one, topLineText);
            expandedView.setTextViewText(R.id.notification_line_two, bottomLineText);
            expandedView.setOnClickPendingIntent(R.id.notification_previous, previousPendingIntent);
            expandedView.setOnClickPendingIntent(R.id.notification_next, nextPendingIntent);
            expandedView.setOnClickPendingIntent(R.id.notification_play, playPendingIntent);
            expandedView.setImageViewResource(R.id.notification_play, playButtonIconId);
            expandedView.setOnClickPendingIntent(R.id.notification_collapse, stopPendingIntent);
            if (isRadio())
            {
                expandedView.setViewVisibility(R.id.notification_previous, View.INVISIBLE);
                expandedView.setViewVisibility(R.id.notification_next, View.INVISIBLE);
            }
            notification.bigContentView = expandedView;
        }
        return notification;
    }

    /**
     * The content view is created once and its texts are overwritten on every rebuild.
     */
    private Notification buildStatusNotificationOld()
    {
        // Make Notification that always stays active while we're playing
        // also, clicking the notification should return us to the player.

        if (statusNotificationContentView == null)
        {
            statusNotificationContentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        }
        Notification n = new Notification();
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        final Intent notificationIntent = new Intent(this, TabActivityV2.class);
        notificationIntent.setAction("com.pridevel.radioapp.SCREEN_PLAYER");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.contentIntent = pendingIntent;
        String showText;
        if (currentItem != null)
        {
            showText = currentItem.getItemText();
        }
        else
        {
            showText = "Starting audio";
        }
        statusNotificationContentView.setTextViewText(R.id.text, showText);
        n.contentView = statusNotificationContentView;
        statusNotificationContentView.setTextViewText(R.id.title, "WEFUNK Radio" + ((playerState == PlayerState.PAUSED) ? " (paused)" : ""));
        int icon = (playerState == PlayerState.PAUSED) ? R.drawable.ic_media_pause: R.drawable.ic_media_play;
        n.icon = icon;
        return n;
    }

    /**
     * Sends the new-item broadcast, updates lock-screen metadata, refreshes the notification and
     * logs the start of the track. CheckCurrentItem calls it whenever the item changes.
     */
    private void notifyNewPlayingSong()
    {
        broadcastPlayingSong();
        setRemoteControlPlayingSong();
        updateStatusNotification();
        logPlayingSong(LogPlayingSongEvent.trackStart);
    }

    /**
     * Runs the toast on the activity's UI thread, so callers on any thread can use it. Without a
     * live bound activity the message is dropped.
     */
    private void toastInBoundActivity(final String msg, final int len)
    {
        if (boundActivity != null)
        {
            final Activity activity = boundActivity.get();
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), msg, len).show();
                    }
                });
            }
        }
    }

    public void setBoundActivity(Activity activity)
    {
        Log.v("AudioService.setBoundActivity", "setBoundActivity");
        boundActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Builds a label of the form "/showNum/ix/artist/title", or "/showNum/ix/itemText" when the
     * item has no title. For example show 500, item "3" becomes "/500/3/Artist/Title". Nothing is
     * logged without a current show.
     */
    private void logPlayingSong(LogPlayingSongEvent eventType)
    {
        StringBuilder sb = new StringBuilder(10);
        if (currentShow != null)
        {
            if (currentShow != null)
            {
                sb.append("/" + currentShow.getShowNum());
            }
            if (currentItem != null)
            {
                sb.append("/" + currentItem.getIx());
                final String firstArtist = currentItem.getFirstArtist();
                final String firstTitle = currentItem.getFirstTitle();
                if (firstTitle != null)
                {
                    sb.append("/" + firstArtist + "/" + firstTitle);
                }
                else
                {
                    // Maybe a talk
                    sb.append("/" + currentItem.getItemText());
                }
            }
            UsageStats.logEvent(
                    UsageStats.EventType.EVENT,
                    "category", "listen",
                    "action", eventType.toString(),
                    "label", sb.toString()
            );
        }
    }

    /**
     * Needs a client, an item and a show. editMetadata(true) starts from empty metadata, so fields
     * left unset here are cleared rather than kept from the previous item.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setRemoteControlPlayingSong()
    {
        if ((remoteControlClient != null) && (currentItem != null) && (currentShow != null))
        {
            Log.v("AudioService.setRemoteControlPlayingSong", "setRemoteControlPlayingSong");
            final RemoteControlClient.MetadataEditor editMetadata = remoteControlClient.editMetadata(true);
            if (editMetadata != null)
            {
                String artist = currentItem.getFirstArtist();
                String title = currentItem.getFirstTitle();
                Integer durationMs = currentItem.getMsDuration();
                // An item with more than one entry is shown by its combined text. An item with no
                // title has its artist dropped and is also shown by its text.
                if (currentItem.getPlaylistItemStruct().size() > 1)
                {
                    // A mix
                    title = currentItem.getItemText();
                }
                else if (title == null)
                {
                    // Must be a talk
                    artist = null;
                    title = currentItem.getItemText();
                }
                editMetadata.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "WEFUNK #" + currentShow.getShowNum());

                if (artist != null) editMetadata.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
                if (title != null) editMetadata.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
                if (durationMs != null) editMetadata.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
                editMetadata.putBitmap(REMOTECONTROL_METADATA_KEY_ARTWORK, null);
                editMetadata.apply();
            }
        }
    }

    public RemoteControlClient getRemoteControlClient()
    {
        return remoteControlClient;
    }

    /**
     * Persists the resume position first, then broadcasts the playing show. "ix" is added only
     * together with "showDate", so radio before any show data sends only isRadio.
     */
    public void broadcastPlayingSong()
    {
        Log.v("AudioService.broadcastPlayingSong", "sending broadcast=" + "ACTION_AUDIO_PLAYING_EVENT for showDate=" + currentShowDate + ", ix=" + (currentItem == null ? null : currentItem.getIx()));
        updateResumeStatus();
        // Make intent for our broadcast
        Intent i = new Intent();
        i.setAction("com.pridevel.radioapp.NEW_DATA_PLAYING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("event", "newItem");
        i.putExtra("isRadio", isRadio);
        if (currentShowDate != null)
        {
            i.putExtra("showDate", currentShowDate);
            if (currentItem != null)
            {
                i.putExtra("ix", currentItem.getIx());
            }
        }
        sendBroadcast(i);
    }

    /**
     * Carries only the event name "playState"; no state is attached to it.
     */
    public void broadcastPlayState()
    {
        Log.v("AudioService.broadcastPlayState", "sending broadcast=" + "ACTION_AUDIO_PLAYING_EVENT for playstate");
        // Make intent for our broadcast
        Intent i = new Intent();
        i.setAction("com.pridevel.radioapp.NEW_DATA_PLAYING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("event", "playState");
        sendBroadcast(i);
    }

    /**
     * Looks through at most the first 50 running services for this class name and reports whether
     * it is foreground.
     */
    private boolean isServiceForeground(String serviceClassName)
    {

        boolean isForeground = false;

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(50);

        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.service.getClassName().equals(serviceClassName)) {
                if (service.foreground) {
                    isForeground = true;
                }
            }
        }

        return isForeground;
    }

    /**
     * Cancels the item timer and executor and releases the player without going through
     * resetMedia. Setting NULL still sends the final play-state broadcast.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.v("AudioService.onDestroy", "Service is closing down, so cleaning up now");
        cancelCurrentItemTimer();
        if (scheduleTaskExecutor != null)
        {
            scheduleTaskExecutor.shutdownNow();
            scheduleTaskExecutor = null;
        }
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        setPlayerState(PlayerState.NULL);
        if (notificationManager != null)
        {
            try {
                notificationManager.cancel(ONGOING_STATUS_NOTIFICATION);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain snapshot of what is playing, for callers outside the service. haveShowInfo is true
     * only when a show object was obtained.
     */
    public static class PlayingSongStatus
    {
        public boolean isRadio = false;
        public boolean haveShowInfo = false;
        public String showDate;
        public String itemIx;
        public Show show;
        public PlaylistItem playlistItem;
        public PlayingSongStatus() {}
        /**
         * Needs both a date and an item index. If the model has no show yet, the callback is
         * passed on and haveShowInfo stays false.
         */
        public PlayingSongStatus(boolean isRadio, Model model, String showDate, String playlistItemIx, Model.ObjectCallback callback)
        {
            this.isRadio = isRadio;
            if (showDate != null && playlistItemIx != null)
            {
                this.showDate = showDate;
                this.show = model.getShow(showDate, callback);
                this.itemIx = playlistItemIx;
                if (this.show != null)
                {
                    this.playlistItem = this.show.findItemByIx(playlistItemIx);
                    this.haveShowInfo = true;
                }
            }
        }
        public PlayingSongStatus(boolean isRadio, Show show, PlaylistItem playlistItem)
        {
            this.isRadio = isRadio;
            if (show != null && playlistItem != null)
            {
                this.show = show;
                this.showDate = show.getShowDate();
                this.playlistItem = playlistItem;
                this.itemIx = playlistItem.getIx();
                this.haveShowInfo = true;
            }
        }
        /**
         * Accepts only a complete show, and only when no date is set yet or the dates match.
         * Returns whether the show was stored.
         */
        public boolean setShow(Show show)
        {
            boolean result = false;
            if ((show != null) && show.isComplete())
            {
                if ((this.showDate == null) || this.showDate.equals(show.getShowDate()))
                {
                    this.show = show;
                    this.showDate = show.getShowDate();
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Every binder returned is the same LocalBinder, which hands in-process clients this service
     * object directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.v("AudioService.onBind", "First client is binding to AudioService; returning localBinder");
        isBound = true;
        return localBinder;
    }

    public class LocalBinder extends Binder {
        public AudioService getServerInstance() {
            return AudioService.this;
        }
    }

    /**
     * Returning true makes later binds call onRebind. The service stops only when no player exists
     * and no resume is pending; otherwise it keeps running for playback.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("AudioService.onUnbind", "All clients have unbound from AudioService");
        isBound = false;
        if ((mediaPlayer == null) && (resumeOnCondition == null))
        {
            Log.v("AudioService.onUnbind", "Stopping service");
            if (scheduleTaskExecutor != null)
            {
                scheduleTaskExecutor.shutdownNow();
                scheduleTaskExecutor = null;
            }
            stopSelf();
        }
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v("AudioService.onRebind", "A client is rebinding AudioService after unbind was previously called");
        isBound = true;
    }

    /**
     * Saves where to resume in the settings. Radio saves resumeMs 0 and removes the show date, so
     * a later start() without a player falls back to radio.
     */
    private void updateResumeStatus()
    {
        Log.v("AudioService.updateResumeStatus", "updateResumeStatus()");
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (isRadio)
            {
                Log.v("AudioService.updateResumeStatus", "resume=Radio");
                editor.putInt("resumeMs", 0);
                editor.remove("resumeShowDate");
            }
            else
            {
                // A pending seek target wins over the live position, so a seek or start request
                // that hasn't played yet is what gets saved.
                Integer resumeMs = this.audioSeekMs;
                if ((resumeMs == null) && isPlaying())
                {
                    resumeMs = getCurrentPosition();
                }
                if ((resumeMs != null) && currentShowDate != null)
                {
                    if (resumeMs == 0)
                    {
                        Log.v("AudioService.updateResumeStatus", "RESUMEMS = ZERO!!!");
                    }
                    editor.putString("resumeShowDate", currentShowDate);
                    editor.putInt("resumeMs", resumeMs);
                    Log.v("AudioService.updateResumeStatus", "resumeShowDate=" + currentShowDate);
                    Log.v("AudioService.updateResumeStatus", "resumeMs=" + resumeMs);
                }
                else
                {
                    Log.v("AudioService.updateResumeStatus", "Not saving show/item: Not playing, so no position to save");
                }
            }
            // commit() writes synchronously, so the value is stored before a following stopSelf.
            editor.commit();
        }
    }

    /**
     * Clears the show info and derives it again from the stream on every call: each timer tick for
     * radio, and from the stream callback. A stream not yet retrieved leaves everything cleared.
     */
    private void updateRadioInfo(Stream stream)
    {
        this.haveShowInfo = false;
        this.currentShow = null;
        this.currentItem = null;
        if (stream != null && stream.isRetrieved())
        {
            currentStream = stream;
            this.currentShow = stream.getCurrentShow();
            if ((this.currentShow != null) && this.currentShow.isComplete())
            {
                currentShowDate = this.currentShow.getShowDate();
                handleNewShowData();
            }
        }
    }

    /**
     * Accepts the show only if its date equals currentShowDate, so data for a show the user left
     * is ignored. It then applies any seek waiting on an item index.
     */
    private void handleNewShowData()
    {
        Log.v("AudioService.handleNewShowData", "Looking at new show data");
        haveShowInfo = false;
        if (
            (this.currentShow != null) &&
                (this.currentShow.getShowDate().equals(currentShowDate)) &&
                this.currentShow.isComplete()
            )
        {
            haveShowInfo = true;
            Log.v("AudioService.handleNewShowData", "Looks good, showDate=" + currentShowDate);
            handlePendingSeek();
        }
    }

    /**
     * Applies an "ix" seek only once the player can seek, i.e. in PREPARED, STARTED,
     * STARTED_BUFFERING or PAUSED. In other states the request stays pending.
     */
    private void handlePendingSeek()
    {
        if (pendingSeek && (audioSeekIx != null) && (this.currentShow != null) && this.currentShow.isComplete())
        {
            switch (playerState)
            {
                case IDLE:
                case INITIALIZED:
                case PREPARING:
                case PLAYBACK_COMPLETED:
                case STOPPED:
                case NULL:
                case ERROR:
                    /* nothing to do ... not ready yet */
                    break;
                default:
                    int newItemIx = this.currentShow.findItemIndexByIx(audioSeekIx);
                    List<PlaylistItem> playlist = this.currentShow.getPlaylist();
                    currentItem = playlist.get(newItemIx);
                    if (currentItem != null)
                    {
                        broadcastPlayingSong();
                        audioSeekMs = currentItem.getMsPos();
                        Log.v("AudioService.handlePendingSeek", "handlePendingSeek, about to call seekTo with audioSeekMs=" + audioSeekMs);
                        // Passing false avoids logging a track stop for a seek the user made as
                        // part of starting the show.
                        seekTo(audioSeekMs, false);
                    }
                    break;
            }
        }
    }

    /**
     * cancel(false) lets a run already in progress finish. The canceled flag keeps an
     * already-posted run from executing, and nulling the instance makes the next schedule use a
     * fresh one.
     */
    public void cancelCurrentItemTimer()
    {
        if (futureRunnable != null)
        {
            futureRunnable.cancel(false);
            futureRunnable = null;
        }
        if (checkCurrentItem != null)
        {
            checkCurrentItem.cancel();
            checkCurrentItem = null;
        }
    }

    public void setCurrentItemTimer(int delay)
    {
        setCurrentItemTimer(delay, false);
    }

    /**
     * Each call cancels the pending check and schedules a fresh one after delay ms. A nested call
     * keeps the run count, so the 200-run limit spans the whole chain.
     */
    public void setCurrentItemTimer(int delay, boolean nested)
    {
        cancelCurrentItemTimer();
        if (scheduleTaskExecutor == null)
        {
            // A single-thread executor times the checks; each CheckCurrentItem runs on the main
            // thread, where playback is started, stopped and replaced.
            scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        if (checkCurrentItem == null)
        {
            checkCurrentItem = new CheckCurrentItem();
        }
        if (!nested) checkCurrentItemExecCount = 0;
        final CheckCurrentItem check = checkCurrentItem;
        // The executor thread only waits out the delay; the check itself is posted to mHandler and
        // runs on the main thread.
        futureRunnable = scheduleTaskExecutor.schedule(new Runnable() {
            public void run()
            {
                mHandler.post(new Runnable() {
                    public void run()
                    {
                        // The captured instance's flag is tested, so a check cancelled after it
                        // was posted skips its run.
                        if (!check.canceled) check.run();
                    }
                });
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * One pass of position tracking. It refreshes radio data, finds the item at the current
     * position, broadcasts a change, and reschedules itself for just before the item ends.
     */
    class CheckCurrentItem implements Runnable
    {
        private boolean canceled = false;

        public void run()
        {
            checkCurrentItemExecCount++;
            Log.v("AudioService.checkCurrentItem", "Firing runnable n=" + checkCurrentItemExecCount);
            // Gives up after more than 200 runs without playback. At 500 ms for 50 runs and 1500
            // ms afterwards, that is about 25 s + 225 s = 250 s.
            if ((checkCurrentItemExecCount > 200) && ((mediaPlayer == null) || !mediaPlayer.isPlaying()))
            {
                Log.v("AudioService.checkCurrentItem", "Media not playing, so stopping currentItemTimer");
                cancelCurrentItemTimer();
            }
            else
            {
                // The first check that finds audio playing ends the preparing phase and
                // re-broadcasts the play state.
                if (preparing && isPlaying())
                {
                    preparing = false;
                    broadcastPlayState();
                }
                if (isRadio)
                {
                    final Stream stream = model.getStream();
                    updateRadioInfo(stream);
                }
                // Default polling: every 500 ms for the first 50 runs, then every 1500 ms, used
                // while no position is known.
                int nextTimerSchedule = (checkCurrentItemExecCount < 50) ? 500 : 1500;
                if (haveShowInfo)
                {
                    if (isPlaying())
                    {
                        pendingSeek = false;
                        // Tracking playback resets the count, so the 200-run limit counts only
                        // runs without playback.
                        checkCurrentItemExecCount = 0;
                        int msCompensation = 0;
                        if (isRadio)
                        {
                            msCompensation = totalPausedTimeMs + RADIOSTREAM_BUFFER_COMPENSATION_MS;
                        }
                        Integer currentPositionMs = null;
                        if (isRadio)
                        {
                            if (currentStream != null)
                            {
                                // Use the stream's position
                                currentPositionMs = currentStream.getCurrentPositionMs();
                            }
                        }
                        else
                        {
                            // getCurrentPosition() gives -1 when the player isn't playing; that
                            // and 0 are treated as unknown and skip the lookup.
                            currentPositionMs = getCurrentPosition();
                            if ((currentPositionMs != null) && (currentPositionMs > 0))
                            {
                                currentPositionMs = currentPositionMs + audioStartOffsetMs;
                            }
                            else
                            {
                                currentPositionMs = null;
                                Log.v("AudioService.CheckCurrentItem", "getCurrentPosition is unavailable");
                            }
                        }
                        if (currentPositionMs != null)
                        {
                            // For radio at stream position 3,600,000 ms with no pauses, the lookup
                            // uses 3,600,000 - 31,500 = 3,568,500 ms.
                            final PlaylistItem newCurrentItem = currentShow.findItemAtMs(currentPositionMs - msCompensation);
                            if (!newCurrentItem.equals(currentItem))
                            {
                                currentItem = newCurrentItem;
                                Log.v("AudioService.checkCurrentItem", "BROADCASTING new item=" + currentItem.getIx() + " text=" + currentItem.getItemText());
                                notifyNewPlayingSong();
                            }
                            // Schedules the check about 500 ms before the item's end. For example,
                            // an item at 600,000 ms lasting 240,000 ms, at position 700,000 with
                            // no compensation: 600,000 + 240,000 - 700,000 - 500 = 139,500 ms.
                            nextTimerSchedule = newCurrentItem.getMsPos() + newCurrentItem.getMsDuration() - currentPositionMs + msCompensation - 500;
                            // Don't let anything trigger rapid-fire
                            if (nextTimerSchedule < 200) nextTimerSchedule = 200;
                            Log.v("AudioService.checkCurrentItem", String.format("Delay to next song = %.1f min", ((double)nextTimerSchedule)/1000/60));
                        }
                    }
                }
                else
                {
                    // Without complete show data, each pass asks the model again, and the
                    // callbacks fill the data in when it arrives.
                    if (isRadio)
                    {
                        model.getStream(streamUpdateStreamCallback);
                    }
                    else if (currentShowDate != null)
                    {
                        model.getShow(currentShowDate, showUpdateShowCallback);
                    }
                }
                if (nextTimerSchedule > 3 * 1000 && isBuffering())
                {
                    // Wait no longer than 3 seconds to see if buffering emptied
                    nextTimerSchedule = 3 * 1000;
                }
                // A run that was cancelled while it executed does not schedule a successor.
                if (!this.canceled)
                {
                    setCurrentItemTimer(nextTimerSchedule, true);
                }
                else
                {
                    Log.v("AudioService.CheckCurrentItem", "I have been canceled, so won't reschedule");
                }
            }
        }

        public void cancel() {
            this.canceled = true;
        }
    }

    private CheckCurrentItem checkCurrentItem;

    /**
     * Creates and prepares a new player for currentAudioUrl, moving it from IDLE to INITIALIZED to
     * PREPARING. Either failure path is reported like a player error and returns.
     */
    private void prepareMedia()
    {
        Log.v("AudioService.prepareMedia", "prepareMedia, url=" + currentAudioUrl);
        if (currentAudioUrl == null)
        {
            Log.v("AudioService.prepareMedia", "currentAudioUrl=null   WHY???");
        }
        else
        {
            Uri uri = Uri.parse(currentAudioUrl);
            mediaPlayer = new MediaPlayer();
            setPlayerState(PlayerState.IDLE);
            mediaPlayer.setVolume(defaultVolume, defaultVolume);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnInfoListener(this);
            try {
                mediaPlayer.setDataSource(this, uri);
                setPlayerState(PlayerState.INITIALIZED);
            } catch (Exception e)
            {
                e.printStackTrace();
                // Reported as a player error once the caller has finished setting up, which stops
                // playback as an error from the player itself would.
                final MediaPlayer failedPlayer = mediaPlayer;
                mHandler.post(new Runnable() {
                    public void run()
                    {
                        // The report is ignored if the player has been released or replaced since
                        // the failure.
                        if (mediaPlayer != failedPlayer) return;
                        onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                        onCompletion(failedPlayer);
                    }
                });
                return;
            }
            // The wake mode and the Wi-Fi lock keep the CPU and Wi-Fi on while streaming with the
            // screen off.
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            wifiLock.acquire();

            // preparing and timeStartedBuffering are set just before prepareAsync, so the logged
            // time covers only prepare and start.
            preparing = true;
            timeStartedBuffering = new Date();
            try
            {
                mediaPlayer.prepareAsync();
            }
            catch (IllegalStateException e)
            {
                // Player is in an unexpected state; reset it
                Log.v("AudioService.prepareMedia", "Caught IllegalStateException during prepareAsync, calling onError to reset player");
                e.printStackTrace();
                // onError leaves the state at ERROR, so the following onCompletion stops playback
                // instead of reconnecting radio.
                onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                onCompletion(mediaPlayer);
                return;
            }
            setPlayerState(PlayerState.PREPARING);
        }
    }

    public void seekNextItem()
    {
        seekItemOffset(1);
    }

    public void seekPreviousItem()
    {
        seekItemOffset(-1);
    }

    /**
     * Moves by whole playlist items in a playing archived show. Radio, a missing show or a paused
     * player make it do nothing.
     */
    private void seekItemOffset(int offset)
    {
        Log.v("AudioService.seekItemOffset", "seekItemOffset, offset=" + offset);
        if ((currentShow != null) && !isRadio && (mediaPlayer != null) && mediaPlayer.isPlaying())
        {
            final List<PlaylistItem> playlist = currentShow.getPlaylist();
            final int currentPositionMs = mediaPlayer.getCurrentPosition();
            final int currentItemIndex = currentShow.findItemIndexAtMs(currentPositionMs);
            final PlaylistItem currentItem = playlist.get(currentItemIndex);
            int newIndex = currentItemIndex;
            // Previous restarts the current item if more than 3000 ms of it have played. For
            // example, at 5 s into an item it goes back to that item's start, and at 2 s it goes
            // to the item before.
            if (offset == -1)
            {
                // More than 3 seconds into the item: go back to its start
                if (currentPositionMs - currentItem.getMsPos() > 3000)
                {
                    offset = 0;
                }
            }
            // The new index is clamped to the playlist bounds: next on the last item and previous
            // on the first item stay on that item.
            newIndex = Math.max(newIndex + offset, 0);
            newIndex = Math.min(newIndex, playlist.size() - 1);
            final PlaylistItem newItem = playlist.get(newIndex);
            final Integer newPositionMs = newItem.getMsPos();
            if (newPositionMs != null)
            {
                // seekTo with true logs the old track as stopped, and the immediate item check
                // picks up the new item.
                seekTo(newPositionMs, true);
                setCurrentItemTimer(0);
            }
        }
    }

    /**
     * Clears the seek target. If onPrepared delayed the start for this seek, playback and item
     * tracking begin now.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.v("AudioService.onSeekComplete", "onSeekComplete, real position=" + mp.getCurrentPosition());
        audioSeekMs = null;
        if (playAfterSeek)
        {
            Log.v("AudioService.onPrepared", "Calling mediaPlayer start()");
            playAfterSeek = false;
            start();
            setPlayerState(PlayerState.STARTED);
            setCurrentItemTimer(0);
        }
    }

    /**
     * Reports true when there is no active network at all. With a network it is false if no change
     * was ever seen or the last one is older than 120,000 ms.
     */
    boolean networkChangedRecently()
    {
        boolean result = true;
        final ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        Log.v("AudioService.networkChangedRecently", "activeNetworkInfo=" + activeNetworkInfo);
        if (activeNetworkInfo != null)
        {
            if (lastNetworkChangeTime == null)
            {
                result = false;
            }
            else
            {
                final long msSinceLastChange = new Date().getTime() - lastNetworkChangeTime.getTime();
                Log.v("AudioService.networkChangedRecently", "(checking networkChangedRecently), sec=" + msSinceLastChange/1000);
                if (msSinceLastChange > NETWORK_CHANGE_TIME_THRESHOLD_MS)
                {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Toasts a message that depends on recent network changes and moves the state to ERROR. The
     * what and extra codes are only logged.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.e("AudioService.onError", String.format("MediaPlayer error! (%d,%d)", what, extra));
        if (networkChangedRecently())
        {
            toastInBoundActivity("Audio interrupted - Check your network!", Toast.LENGTH_SHORT);
        }
        else
        {
            toastInBoundActivity("Sorry, there was an audio error", Toast.LENGTH_SHORT);
        }
        setPlayerState(PlayerState.ERROR);
        switch (what)
        {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.v("AudioService.onError", "MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.v("AudioService.onError", "MEDIA_ERROR_UNKNOWN");
                break;
            default:
                Log.v("AudioService.onError", "'what' constant not recognized, value=" + what);
        }
        switch (extra)
        {

            case MediaPlayer.MEDIA_ERROR_IO:
                Log.v("AudioService.onError", "MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.v("AudioService.onError", "MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.v("AudioService.onError", "MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.v("AudioService.onError", "MEDIA_ERROR_TIMED_OUT");
                break;
            default:
                Log.v("AudioService.onError", "'extra' constant not recognized, value=" + extra);
        }
        // If mediaPlayer erred, best to clear stream URL, just in case it was wrong!
        streamUrlCache = null;
        // Returning false makes MediaPlayer call onCompletion next. Since the state is ERROR,
        // onCompletion then stops instead of reconnecting radio.
        return false;
    }

    /**
     * lastStopTime is set before handleMediaStopped runs, so the stop counts as requested, and the
     * resume position is saved before the player is released.
     */
    public void stopAudio(boolean logEventIfPlaying)
    {
        Log.d("AudioService.stopAudio", "About to stop audio via handleMediaStopped");
        lastStopTime = new Date();
        // Flush some info; we are now stopped and will be shutting down
        updateResumeStatus();
        if (logEventIfPlaying)
            logPlayingSong(LogPlayingSongEvent.trackStop);
        handleMediaStopped();
    }

    /**
     * A completed radio stream is reconnected to the same URL, because resetMedia leaves
     * currentAudioUrl and isRadio in place. After an error, or for archived shows, playback is
     * stopped instead.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Log.v("AudioService.onCompletion", "received onCompletion!");
        if (isRadio() && (getPlayerState() != PlayerState.ERROR))
        {
            // reconnect to Radio
            Log.v("AudioService.onCompletion", "Radio completed, and radioReconnect=true, so reconnecting");
            setPlayerState(PlayerState.PLAYBACK_COMPLETED);
            resetMedia();
            prepareMedia();
        }
        else
        {
            handleMediaStopped();
        }
    }

    /**
     * Ends a session. An unrequested stop near the end of the audio chains the next show;
     * otherwise the Wi-Fi lock is released, and without a pending resume the notification,
     * listeners and the service are dropped.
     */
    private void handleMediaStopped()
    {
        Log.v("AudioService.handleMediaStopped", "AUDIO stopped");
        if (mediaPlayer != null)
        {
            // Not present in state PlayerState.NULL
            Log.v("AudioService.handleMediaStopped", "duration=" + mediaPlayer.getDuration());
            Log.v("AudioService.handleMediaStopped", "position=" + (mediaPlayer.getCurrentPosition()));
            Log.v("AudioService.handleMediaStopped", "showDuration=" + (currentShow != null ? currentShow.getDurationMs() : -1));
        }
        // A show duration of 0 means neither the show nor the player reported one, and then the
        // end-of-show branch can't be taken.
        int showDurationMs = 0;
        if (currentShow != null)
        {
            showDurationMs = currentShow.getDurationMs();
        }
        else if (mediaPlayer != null)
        {
            showDurationMs = mediaPlayer.getDuration();
        }
        // If stop() was just called, skip the end-of-show and early-end handling.
        if ((lastStopTime != null) && ((new Date().getTime() - lastStopTime.getTime()) <= EXPECTED_MAX_STOP_TIME_MS))
        {
            Log.v("AudioService.handleMediaStopped", "Stop was expected!");
        }
        else
        {
            Log.v("AudioService.handleMediaStopped", "STOP; not preceded by call to stop()");

            if (mediaPlayer == null)
            {
                Log.v("AudioService.handleMediaStopped", "mediaPlayer=null");
            }
            else
            {
                // Less than 1000 ms from the end counts as the end of the show. For example, a
                // duration of 3,600,000 ms at position 3,599,500 gives 500.
                final int endOffset = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
                if ((showDurationMs > 0) && (endOffset < 1000))
                {
                    Log.v("AudioService.handleMediaStopped", "END OF SHOW");
                    final boolean avoidServiceShutdown = handleEndOfShow();
                    // When the next show was requested, only the player is reset. Foreground,
                    // listeners and the service stay up for the new start intent.
                    if (avoidServiceShutdown)
                    {
                        resetMedia();
                        return;
                    }
                }
                else
                {
                    // Audio ended early; clear the cached stream url in case it went bad.
                    streamUrlCache = null;
                    Log.v("AudioService.handleMediaStopped", "AUDIO ENDED EARLY");
                    Log.v("AudioService.handleMediaStopped", "FYI: audioSeekMs=" + audioSeekMs);
                    if (networkChangedRecently())
                    {
                        Log.v("AudioService.handleMediaStopped", "Network changed recently");
                        toastInBoundActivity("Audio interrupted - Check your network!", Toast.LENGTH_SHORT);
                    }
                }
            }
        }
        try
        {
            wifiLock.release();
        }
        catch (Exception e) {}
        Log.v("AudioService.handleMediaStopped", "resumeOnCondition=" + resumeOnCondition);
        // A pending resume keeps the foreground notification and the listeners, because the
        // headset or call listener must still be there to bring playback back.
        if (resumeOnCondition == null)
        {
            stopForeground(true);
            unregisterDeviceEventListeners();
        }
        resetMedia();
        Log.v("AudioService.handleMediaStopped", "resumeOnCondition=" + resumeOnCondition);
        if ((resumeOnCondition == null) && !isBound)
        {
            Log.d("AudioService", "No bound clients; Now stopping self as service");
            stopSelf();
        }
    }

    /**
     * Chooses the show before the current one if it is in the latest-shows list, otherwise the
     * newest show. It sends a start intent and returns true when one was sent.
     */
    private boolean handleEndOfShow()
    {
        boolean result = false;
        if (currentShow != null)
        {
            final ShowsList showsList = model.getShowsList();
            if (showsList != null)
            {
                final ArrayList<String> latestShowDates = showsList.latestShowDates(BrowseFragment.maxNumShows(this));
                if ((latestShowDates != null) && (latestShowDates.size() >= 1))
                {
                    String playShowDate = latestShowDates.get(0);
                    // Try next show
                    final String nextShowDate = currentShow.getPreviousShowDate();
                    if ((nextShowDate != null) && (latestShowDates.contains(nextShowDate)))
                    {
                        playShowDate = nextShowDate;
                    }
                    final Intent audioServiceIntent = new Intent(this, AudioService.class);
                    audioServiceIntent.putExtra("showDate", playShowDate);
                    startService(audioServiceIntent);
                    result = true;
                    final Integer showNum = showsList.showNum(playShowDate);
                    if (showNum != null)
                    {
                        toastInBoundActivity("Playing another WEFUNK show \u2014 #" + showNum.toString(), Toast.LENGTH_SHORT);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Releases the player, abandons focus and clears the show, item and buffering state.
     * currentAudioUrl and isRadio are kept, so onCompletion can prepare the same radio URL again.
     */
    private void resetMedia()
    {
        finishTimingAudioSession();
        cancelCurrentItemTimer();
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
            setPlayerState(PlayerState.NULL);
        }
        if (audioFocusChangeListener != null)
        {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        currentShow = null;
        currentItem = null;
        currentShowDate = null;
        isBuffering = false;
        pendingSeek = false;
        preparing = false;
        timeStartedBuffering = null;
        cancelCurrentItemTimer();
    }

    /**
     * Seeks first when a target is pending and delays the start until onSeekComplete. Focus is
     * then requested again, and playback stops if focus is denied.
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        setPlayerState(PlayerState.PREPARED);
        playAfterSeek = false;
        if (audioSeekMs != null)
        {
            Log.v("AudioService.onPrepared", "seekTo=" + audioSeekMs);
            mp.seekTo(audioSeekMs);
            audioSeekMs = null;
            playAfterSeek = true;
        }
        // A new player starts with no pause history, so radio compensation begins from the buffer
        // constant alone.
        currentPauseTime = null;
        totalPausedTimeMs = 0;
        if (audioFocusChangeListener != null)
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
        {
            @Override
            public void onAudioFocusChange(int focusChange)
            {
                Log.v("AudioService.onAudioFocusChange", "focusChange=" + focusChange);
                // Focus changes after the player has been released are ignored.
                if (mediaPlayer != null)
                {
                    switch (focusChange)
                    {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // resume playback
                            mediaPlayer.setVolume(defaultVolume, defaultVolume);
                            // Only a paused player is restarted on focus gain, so audio that was
                            // only ducked just returns to full volume.
                            if (playerState == PlayerState.PAUSED)
                            {
                                start();
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            // Lost focus for an unbounded amount of time: stop playback and release media player
                            stopAudio(false);
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // Lost focus for a short time, but it's ok to keep playing
                            // at an attenuated level
                            mediaPlayer.setVolume(duckedVolume, duckedVolume);
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Lost focus for a short time, but pause playback and wait to resume
                            pause(false);
                            break;
                    }
                }
            }
        };

        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(audioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            Log.e("AudioService.onPrepared", "requestAudioFocus failed! Stopping media.");
            handleMediaStopped();
        }
        else
        {
            // The field is reassigned here to the player that just prepared. Without a pending
            // seek, playback and item tracking start at once.
            mediaPlayer = mp;
            if (!playAfterSeek)
            {
                Log.v("AudioService.onPrepared", "Calling mediaPlayer start()");
                start();
                setPlayerState(PlayerState.STARTED);
                setCurrentItemTimer(0);
            }
        }
    }

    /**
     * MediaController hides pause and seeking for radio. pause() itself still works on radio when
     * it is called directly.
     */
    @Override
    public boolean canPause() {
        return ! isRadio;
    }

    @Override
    public boolean canSeekBackward() {
        return ! isRadio;
    }

    @Override
    public boolean canSeekForward() {
        return ! isRadio;
    }

    /**
     * Only 0 while buffering or 100 otherwise; no real buffer level is reported.
     */
    @Override
    public int getBufferPercentage() {
        return isBuffering ? 0 : 100;
    }

    /**
     * Returns -1 whenever no player is playing, including while paused. Callers treat values that
     * are not positive as unknown.
     */
    @Override
    public int getCurrentPosition() {
        return (mediaPlayer != null && mediaPlayer.isPlaying()) ? mediaPlayer.getCurrentPosition() : -1;
    }

    @Override
    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    public boolean isActive() {
        return mediaPlayer != null;
    }

    @Override
    public void pause() {
        pause(true);
    }

    /**
     * Pauses only a playing player, saving the resume position and arming the five-minute release.
     * The pause start time is recorded even when nothing was playing.
     */
    public void pause(boolean logEventIfPlaying)
    {
        if (mediaPlayer != null && isPlaying())
        {
            updateResumeStatus();
            if (logEventIfPlaying)
                logPlayingSong(LogPlayingSongEvent.trackStop);
            mediaPlayer.pause();
            setPlayerState(PlayerState.PAUSED);
            updateStatusNotification();
            releasePausedPlayerTimer.startAfterDelay(RELEASE_PAUSED_AUDIO_DELAY_MS);
        }
        if (currentPauseTime == null)
        {
            currentPauseTime = new Date();
        }
        finishTimingAudioSession();
    }

    public void seekTo(int pos, boolean logEventIfPlaying)
    {
        if (logEventIfPlaying)
            logPlayingSong(LogPlayingSongEvent.trackStop);
        seekTo(pos);
    }

    /**
     * The target is stored before the player is checked, so a seek made while no player exists is
     * applied by onPrepared.
     */
    @Override
    public void seekTo(int pos)
    {
        Log.v("AudioService.seekTo", "seekTo=" + pos);
        audioSeekMs = pos;
        updateResumeStatus();
        if (mediaPlayer != null)
        {
            // A duration of 0 is logged as a warning, but the seek is still attempted.
            if (mediaPlayer.getDuration() == 0)
            {
                Log.v("AudioService.seekTo", "WARNING! getDuration()=0, so seek might not work!");
                Log.v("AudioService.seekTo", "currentAudioUrl=" + currentAudioUrl);
            }
            mediaPlayer.seekTo(pos);
            finishTimingAudioSession();
            startTimingAudioSession();
        }
    }

    /**
     * With a player, it starts playback on a background thread. Without one, it only acts when a
     * resume is pending, and then restarts the service with the saved show and position, or radio.
     */
    @Override
    public void start()
    {
        if (mediaPlayer == null)
        {
            if (resumeOnCondition != null)
            {
                resumeOnCondition = null;
                Log.v("AudioService.start", "start() with mediaplayer=null and resumeOnCondition defined: Resuming");
                String showDate = settings.getString("resumeShowDate", null);
                int resumeMs = settings.getInt("resumeMs", -1);
                final Intent intent = new Intent(this, getClass());
                // A saved show date with resumeMs of 0 or more resumes that show at that position;
                // anything else falls back to radio.
                if ((showDate != null) && (resumeMs >= 0))
                {
                    intent.putExtra("showDate", showDate);
                    intent.putExtra("ms", resumeMs);
                }
                else
                {
                    intent.putExtra("radio", 1);
                }
                // The headset_plug raw sound is played before the restart request.
                sfxPlayer.playFile(this, R.raw.headset_plug, null);
                startService(intent);
            }
        }
        else
        {
            resumeOnCondition = null;
            Log.v("AudioService.start", "calling mediaPlayer.start");
            releasePausedPlayerTimer.cancel();
            // Start the media player off the calling thread. The thread keeps its own reference,
            // as the field may be released or replaced before it runs.
            final MediaPlayer player = mediaPlayer;
            final Thread bufferingThread = new Thread() {
                public void run()
                {
                    Log.v("AudioService.start().new Thread() {...}.run", "mediaplayer Start in THREAD");
                    try
                    {
                        player.start();
                    }
                    catch (IllegalStateException e)
                    {
                        // Released meanwhile
                        return;
                    }
                    if (timeStartedBuffering != null)
                    {
                        logBufferingTime();
                    }
                    mHandler.post(new Runnable() {
                       @Override
                       public void run() {
                           if (mediaPlayer == player) setPlayerState(PlayerState.STARTED);
                       }
                   });
                }
            };
            bufferingThread.start();
            // The state is set to STARTED at once so the UI and notification respond immediately.
            // The thread confirms it later, but only if the same player is still current.
            setPlayerState(PlayerState.STARTED); // immediate
            updateStatusNotification(); // immediate
            // Adds the length of the pause to totalPausedTimeMs. For example, a 90-second pause
            // adds 90,000 ms, which moves the radio item lookup back by the same amount.
            if (currentPauseTime != null)
            {
                totalPausedTimeMs += new Date().getTime() - currentPauseTime.getTime();
                currentPauseTime = null;
                Log.v("AudioService.start", "totalPauseTime(sec)=" + (totalPausedTimeMs / 1000));
            }
            startTimingAudioSession();
        }
    }

    /**
     * Synchronized because the start thread calls it. timeStartedBuffering is cleared, so only the
     * first start after a prepare is logged.
     */
    private synchronized void logBufferingTime()
    {
        if (timeStartedBuffering != null)
        {
            final Long msDuration = new Date().getTime() - timeStartedBuffering.getTime();
            Log.v("AudioService.logBufferingTime", "Logging buffering timePreparingAudioMs=" + msDuration);
            String label = null;
            timeStartedBuffering = null;
            if (currentAudioUrl != null)
            {
                Pattern pattern = Pattern.compile("^[^:]+://([^/]+)");
                Matcher matcher = pattern.matcher(currentAudioUrl);
                if (matcher.find())
                {
                    label = matcher.group(1);
                    Log.v("AudioService.logBufferingTime", "LABEL=" + label);
                }
            }
            UsageStats.logTimingEvent("timePreparingAudioMs", "category", "listen", "action", "timePreparingAudioMs", "label", label, "value", msDuration.toString());
        }
    }

    /**
     * Starts a timing event labelled "radio" or with the show date. finishTimingAudioSession
     * closes it on pause, seek and reset.
     */
    private void startTimingAudioSession()
    {
        UsageStats.startTimingEvent("playAudioSession", "category", "listen", "action", "playAudioSession", "label", isRadio ? "radio" : currentShowDate);
    }

    private void finishTimingAudioSession()
    {
        UsageStats.logTimingEvent("playAudioSession");
    }

    public Boolean isRadio() {
        return isRadio;
    }

    /**
     * True while preparing, while a requested seek is pending, or while the player reports
     * buffering. CheckCurrentItem then checks again within at most 3 s.
     */
    public boolean isBuffering()
    {
        Log.v("AudioService.isBuffering", "isBuffering(): preparing=" + (preparing ? "Y" : "n") + ", pendingSeek=" + (pendingSeek ? "Y" : "n") + ", isBuffering=" + (isBuffering ? "Y" : "n"));
        return preparing || pendingSeek || isBuffering;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }
    
    /**
     * Returns true only for buffering start and end, which it handled. Buffering end also clears
     * pendingSeek and re-checks the item at once.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        boolean result = true;
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
        {
            Log.v("AudioService.onInfo", "MEDIA_INFO_BUFFERING_START");
            isBuffering = true;
            preparing = false;
            setPlayerState(PlayerState.STARTED_BUFFERING);
        }
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
        {
            Log.v("AudioService.onInfo", "MEDIA_INFO_BUFFERING_END");
            isBuffering = false;
            preparing = false;
            pendingSeek = false;
            setPlayerState(PlayerState.STARTED);
            // Re-check the current item right away
            setCurrentItemTimer(0);
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * The snapshot refers to the same show and item objects the service holds.
     */
    public PlayingSongStatus getPlayingSongStatus()
    {
        PlayingSongStatus playingSongStatus = new PlayingSongStatus();
        playingSongStatus.isRadio = this.isRadio;
        playingSongStatus.haveShowInfo = this.haveShowInfo;
        playingSongStatus.showDate = currentShowDate;
        playingSongStatus.itemIx = currentItem != null ? currentItem.getIx() : null;
        playingSongStatus.show = currentShow;
        playingSongStatus.playlistItem = currentItem;
        return playingSongStatus;
    }

    /**
     * Returns 0 when there is no player.
     */
    @Override
    public int getAudioSessionId() {
        final int result;
        if (mediaPlayer == null)
        {
            result = 0;
        }
        else
        {
            result = mediaPlayer.getAudioSessionId();
        }
        return result;
    }

    /**
     * Passes stream data that arrived later to updateRadioInfo, which ignores it unless it has
     * been retrieved.
     */
    private class StreamUpdateStreamCallback extends Model.ObjectCallback
    {
        @Override
        public void send(Object result)
        {
            Log.v("AudioService.StreamUpdateStreamCallback.send", "Got callback!");
            updateRadioInfo((Stream)result);
        }
    }

    /**
     * Accepts only a show whose date equals the current one, so replies for a show the user has
     * left are dropped.
     */
    private class ShowUpdateShowCallback extends Model.ObjectCallback
    {
        @Override
        public void send(Object result)
        {
            Show show = (Show) result;
            Log.v("AudioService.ShowUpdateShowCallback.send", "Got show");
            Log.v("AudioService.ShowUpdateShowCallback.send", "show.showDate=" + show.getShowDate());
            Log.v("AudioService.ShowUpdateShowCallback.send", "currentShowDate=" + currentShowDate);
            if (show.getShowDate().equals(currentShowDate))
            {
                currentShow = show;
                Log.v("AudioService.ShowUpdateShowCallback.send", "Got callback!");
                handleNewShowData();
            }
        }
    }
}
