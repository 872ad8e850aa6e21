/*
 * Tests the listening tasks end to end in the running app: the radio, browsing, playing shows and
 * tracks, shortcuts, the artist photo, low memory, the sleep timer, media and notification
 * buttons, headset and call handling, downloads and display settings. Each test launches through
 * Device.launch. It then acts as a user or the system would, by clicking views and menu items,
 * sending broadcasts, or clicking the views inflated from the notification. It checks
 * AudioService, the on-screen texts and the saved preferences. Settings are written to the
 * preference file before launch where a test depends on them. The static helpers here are also
 * used by AudioRulesTest.
 */
package com.pridevel.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pridevel.radioapp.audioplayer.AudioService;
import com.pridevel.radioapp.audioplayer.TimeAlarm;
import com.pridevel.radioapp.billing.Store;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.ModelJson;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.objects.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * The listening jobs, each from its start in the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenTest {
	/**
	 * Both are set by launch(); model stays null in a test until then.
	 */
	private TabActivityV2 main;
	private Model model;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Device.setUp();
		prefs = Device.app().getSharedPreferences("PrideVelPrefs", 0);
	}

	/**
	 * Looked up at each call, because Device.service replaces a service instance once it has
	 * stopped itself.
	 */
	static AudioService audio() {
		return (AudioService) Device.service(AudioService.class);
	}

	/**
	 * The texts the player shows for the current track.
	 */
	static String playerText(TabActivityV2 main) {
		// Joins the texts of the four visible views, each ending in a newline. Hidden views are
		// skipped, so a line's index depends on which views are visible.
		StringBuilder text = new StringBuilder();
		for (int id : new int[] {R.id.now_playing_title, R.id.now_playing_artist, R.id.now_playing_text, R.id.now_playing_remark}) {
			TextView view = (TextView) main.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				text.append(view.getText()).append('\n');
			}
		}
		return text.toString();
	}

	/**
	 * A track shows its first title when it has one, and its item text otherwise.
	 */
	static String shownAs(PlaylistItem item) {
		return item.getFirstTitle() != null ? item.getFirstTitle() : item.getItemText();
	}

	/**
	 * Asks the model for the show's details and waits until they are complete, for up to
	 * Device.waitFor's 20 s.
	 */
	static Show completeShow(String showDate) {
		Model model = MainApplication.getModel();
		model.getShow(showDate, true);
		Device.waitFor("show " + showDate, () -> model.getShow(showDate) != null && model.getShow(showDate).isComplete());
		return model.getShow(showDate);
	}

	static View notificationView() {
		NotificationManager manager = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The player notification is looked up under id 1.
		Notification notification = shadowOf(manager).getNotification(1);
		// The big content RemoteViews is inflated into a throwaway FrameLayout, so its texts can
		// be read and its buttons clicked.
		return notification.bigContentView.apply(Device.app(), new FrameLayout(Device.app()));
	}

	static String notificationLine(String line) {
		View view = notificationView();
		// Any value other than "one" selects line two.
		int id = line.equals("one") ? R.id.notification_line_one : R.id.notification_line_two;
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void launch() {
		main = Device.launch();
		model = MainApplication.getModel();
	}

	private String playShow(int row) {
		ListView shows = (ListView) main.findViewById(R.id.browselist);
		String showDate = (String) shows.getItemAtPosition(row);
		// Clicks the row through the list's shadow, the way a tap would, rather than starting the
		// service directly.
		shadowOf(shows).performItemClick(row);
		Device.waitFor("show " + showDate + " to play", () -> audio().isPlaying() && showDate.equals(audio().getPlayingSongStatus().showDate));
		return showDate;
	}

	/**
	 * Long-press on the newest show.
	 */
	private PlaylistActivity openPlaylist(ListView shows) {
		// Calls the long-click listener directly with row 0's child view, position 0 and id 0.
		shows.getOnItemLongClickListener().onItemLongClick(shows, shows.getChildAt(0), 0, 0);
		return Device.startedActivity(main, PlaylistActivity.class);
	}

	@Test
	public void radioRowPlaysTheLiveStreamAndItsTextFollowsThePlaylist() throws Exception {
		launch();
		// The live show's playlist must be loaded before tracks can be picked from it below.
		Device.waitFor("the live show", () -> Model.stream != null && Model.stream.getCurrentShow() != null
				&& Model.stream.getCurrentShow().isComplete());
		Show live = Model.stream.getCurrentShow();
		PlaylistItem before = live.getPlaylist().get(1);
		PlaylistItem next = live.getPlaylist().get(2);
		// The stream as fetched 1.5 s before the next track is due (the player lags 31.5 s behind).
		Stream stream = ModelJson.getJsonObjectMapper().readValue("{\"current_showdate\":\"" + live.getShowDate()
				+ "\",\"current_position_ms\":" + (next.getMsPos() + AudioService.RADIOSTREAM_BUFFER_COMPENSATION_MS - 1500)
				+ ",\"current_duration_ms\":" + live.getDurationMs() + "}", Stream.class);
		// Marks the stream as fetched now, so its position counts from the current time.
		stream.setDateRetrieved(new Date());
		// Replacing the model's stream makes the radio start from this position rather than from
		// the one the app fetched.
		Model.stream = stream;

		main.findViewById(R.id.radioItem).performClick();
		Device.waitFor("the radio to play", () -> audio().isPlaying() && audio().isRadio());
		// Given the position above, the track before the next one shows first, and the next
		// follows after about 1.5 s of player time.
		Device.waitFor("the current track", () -> playerText(main).contains(shownAs(before)));
		Device.waitFor("the next track", () -> playerText(main).contains(shownAs(next)));
		assertEquals(next.getItemText(), notificationLine("two"));
		// Line one holds the station name, and line two the current track's item text.
		assertEquals("WEFUNK Radio", notificationLine("one"));
	}

	@Test
	public void browseListsTheNewestShowsUpToTheLimitAndOffersTheUpgrade() {
		launch();
		ListView shows = (ListView) main.findViewById(R.id.browselist);
		int limit = main.getResources().getInteger(R.integer.max_number_shows_nonpremium);
		ArrayList<String> newest = model.getShowsList().showDates();
		// The first limit rows match the model's show dates in order.
		for (int i = 0; i < limit; i++) {
			assertEquals(newest.get(i), shows.getItemAtPosition(i));
		}
		// Shows stored before the list first existed stay listed after the newest ones.
		int upgradeRow = model.getShowsList().latestShowDates(limit).size();
		// One extra row after the listed shows offers the upgrade.
		assertEquals(upgradeRow + 1, shows.getCount());
		// Builds the view of the upgrade row through the adapter, since that row may not be laid
		// out on screen.
		TextView lastRow = (TextView) shows.getAdapter().getView(upgradeRow, null, shows).findViewById(android.R.id.text1);
		assertEquals("Get more shows...", lastRow.getText().toString());

		shadowOf(shows).performItemClick(upgradeRow);
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(upgrade.isShowing());
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the button click run before the started activity is checked.
		Device.idle();
		assertEquals(AccessUpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aShowPlaysFromItsStreamUrlStepsThroughTracksAndResumesWhereItStopped() {
		launch();
		String showDate = playShow(0);
		Show show = model.getShow(showDate);
		// The player's data source is a stream url that contains the show's date.
		assertTrue(Device.dataSource().contains(showDate));
		Device.waitFor("the first track", () -> playerText(main).contains(shownAs(show.getPlaylist().get(0))));

		main.findViewById(R.id.next).performClick();
		// The next button seeks within the stream, so the end of buffering must be reported.
		Device.seekBuffered();
		PlaylistItem second = show.getPlaylist().get(1);
		Device.waitFor("the second track", () -> playerText(main).contains(shownAs(second)));
		assertEquals(second.getIx(), audio().getPlayingSongStatus().itemIx);

		// A long press on pause stops the audio completely and saves the resume point.
		main.findViewById(R.id.pause).performLongClick();
		Device.waitFor("the audio to stop", () -> !audio().isActive());
		assertEquals(showDate, prefs.getString("resumeShowDate", null));
		int resumeMs = prefs.getInt("resumeMs", 0);
		assertTrue(resumeMs >= second.getMsPos());

		main.findViewById(R.id.play).performClick();
		Device.waitFor("the show to play again", () -> audio().isPlaying());
		assertEquals(second.getIx(), audio().getPlayingSongStatus().itemIx);
		// Play resumes the same show on the same track, at or after the saved position.
		assertTrue(audio().getCurrentPosition() >= resumeMs);

		// Offline, a show whose stream can't be asked for gives up.
		shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf((ListView) main.findViewById(R.id.browselist)).performItemClick(1);
		// A given-up show leaves no show date in the playing status.
		Device.waitFor("the show to be given up", () -> audio().getPlayingSongStatus().showDate == null);
	}

	@Test
	public void longPressOpensThePlaylistAndATrackPlaysFromItsPosition() {
		launch();
		ListView shows = (ListView) main.findViewById(R.id.browselist);
		PlaylistActivity playlistActivity = openPlaylist(shows);
		// Waits for the show's details before the playlist rows are counted against its playlist.
		Show show = completeShow((String) shows.getItemAtPosition(0));
		ListView tracks = (ListView) playlistActivity.findViewById(R.id.playlist);
		Device.waitFor("the tracks", () -> tracks.getCount() == show.getPlaylist().size());
		// The playlist title reads "Show " followed by the show number.
		assertEquals("Show " + show.getShowNum(), ((TextView) playlistActivity.findViewById(R.id.playlist_title)).getText().toString());

		playlistActivity.findViewById(R.id.playlist_info).performClick();
		String notes = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(notes.contains(show.getDescription()) && notes.contains(show.getPersonnel()));

		shadowOf(tracks).performItemClick(2);
		// Choosing a track closes the playlist screen. The start it asks for is then handed to the
		// running main activity, as reorder-to-front would.
		assertTrue(playlistActivity.isFinishing());
		Device.deliverNextStart(playlistActivity, main);
		PlaylistItem third = show.getPlaylist().get(2);
		Device.waitFor("the third track to play", () -> audio().isPlaying() && third.getIx().equals(audio().getPlayingSongStatus().itemIx));
		// Playback starts at or after the chosen track's position.
		assertTrue(audio().getCurrentPosition() >= third.getMsPos());

		// The pager's playlist page follows the playing show and marks the track.
		ListView pagerTracks = (ListView) main.mViewPagerAdapter.getPageFragment("playlist").getView().findViewById(R.id.playlist);
		Device.waitFor("the playlist page", () -> pagerTracks.getCount() == show.getPlaylist().size()
				&& pagerTracks.getCheckedItemPosition() == 2);
	}

	@Test
	public void randomSongFromTheMenuPlaysATrackOfAPlayableShow() {
		launch();
		ListView shows = (ListView) main.findViewById(R.id.browselist);
		// Row 1's details are loaded before the menu item is clicked.
		completeShow((String) shows.getItemAtPosition(1));
		shadowOf(main).clickMenuItem(R.id.menuitem_random_track);
		Device.waitFor("a random track to play", () -> audio().isPlaying());
		String showDate = audio().getPlayingSongStatus().showDate;
		int limit = main.getResources().getInteger(R.integer.max_number_shows_nonpremium);
		// The random track's show must be among the listed shows, and the track must come from its
		// playlist.
		assertTrue(model.getShowsList().latestShowDates(limit).contains(showDate));
		assertTrue(model.getShow(showDate).getPlaylist().contains(audio().getPlayingSongStatus().playlistItem));
	}

	@Test
	public void launcherShortcutsOpenTheAppWithTheirAction() {
		launch();
		// Row 0's details are loaded before the shortcuts are used.
		completeShow((String) ((ListView) main.findViewById(R.id.browselist)).getItemAtPosition(0));
		RandomSongAppShortcutActivity random = Device.start(RandomSongAppShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		// The shortcut's intent is taken from the result of the shortcut activity, as a launcher
		// receives it.
		Intent randomShortcut = shadowOf(random).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(TabActivityV2.class.getName(), randomShortcut.getComponent().getClassName());
		// Delivered to the running main activity through onNewIntent.
		main.onNewIntent(randomShortcut);
		Device.waitFor("a random track to play", () -> audio().isPlaying() && !audio().isRadio());

		RadioStreamAppShortcutActivity radio = Device.start(RadioStreamAppShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		main.onNewIntent(shadowOf(radio).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		Device.waitFor("the radio to play", () -> audio().isPlaying() && audio().isRadio());
	}

	@Test
	public void theArtistPhotoIsShownCachedOnPauseAndShownAgainOnResume() {
		launch();
		Device.waitFor("an artist photo", () -> main.findViewById(R.id.artist_image).isShown() || main.findViewById(R.id.artist_image2).isShown());
		// Index 1 is the artist line when the title and artist views are both visible.
		String artist = playerText(main).split("\n")[1];
		Device.controllerOf(main).pause();
		// Pausing stores the artist the photo was fetched for and saves the photo to a file, so a
		// resume can show it again.
		assertEquals(artist, prefs.getString("cachedImageArtistQuery", null));
		assertTrue(new java.io.File(main.getExternalFilesDir(null), "artistImage.jpg").exists());
		Device.controllerOf(main).resume();
		assertTrue(main.findViewById(R.id.artist_image).isShown());
	}

	@Test
	public void lowMemoryTurnsOnWithAWarningWhoseDialogTurnsItOff() {
		launch();
		((MainApplication) Device.app()).handleOutOfMemoryError(new OutOfMemoryError("test"), "ListenTest");
		Device.waitFor("the warning", () -> main.findViewById(R.id.low_memory_warning).isShown());
		assertTrue(MainApplication.isLowMemoryMode());
		assertTrue(prefs.getBoolean("lowMemoryMode", false));
		assertEquals(1, prefs.getInt("numMemoryErrors", 0));

		main.findViewById(R.id.low_memory_warning).performClick();
		// Confirming the warning's dialog turns the mode off and clears the saved flag.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		Device.waitFor("the warning to go", () -> !main.findViewById(R.id.low_memory_warning).isShown());
		assertFalse(MainApplication.isLowMemoryMode());
		assertFalse(prefs.getBoolean("lowMemoryMode", true));
	}

	@Test
	public void theSleepTimerAlarmStopsTheAudioAndClearsTheTimer() {
		launch();
		main.findViewById(R.id.radioItem).performClick();
		Device.waitFor("the radio to play", () -> audio().isPlaying());
		// The timer is set as a string of seconds and marked active before the alarm broadcast
		// arrives.
		prefs.edit().putString("sleep_timer", "900").putBoolean("sleep_timer_active", true).commit();
		Device.app().sendBroadcast(new Intent(Device.app(), TimeAlarm.class));
		Device.waitFor("the audio to stop", () -> !audio().isActive());
		// After the alarm, the timer is stored back as "0" and marked inactive.
		assertEquals("0", prefs.getString("sleep_timer", null));
		assertFalse(prefs.getBoolean("sleep_timer_active", true));
	}

	@Test
	public void mediaButtonsAndTheNotificationButtonsDriveThePlayer() {
		launch();
		String showDate = playShow(0);
		Show show = model.getShow(showDate);
		// A single ACTION_DOWN play/pause key event toggles between pause and playback.
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		Device.app().sendBroadcast(button);
		Device.waitFor("a pause", () -> audio().getPlayerState() == AudioService.PlayerState.PAUSED);
		// While paused, line one of the notification shows the paused title.
		assertEquals("WEFUNK (paused)", notificationLine("one"));
		Device.app().sendBroadcast(button);
		Device.waitFor("playback again", () -> audio().isPlaying());

		// The view is inflated while playing; its buttons still fire the notification's intents
		// after that.
		View notification = notificationView();
		notification.findViewById(R.id.notification_next).performClick();
		// The next button starts the service through the system, so those starts are run, and the
		// seek they cause is reported as buffered.
		Device.runServices();
		Device.seekBuffered();
		Device.waitFor("the next track", () -> show.getPlaylist().get(1).getIx().equals(audio().getPlayingSongStatus().itemIx));
		notification.findViewById(R.id.notification_collapse).performClick();
		Device.waitFor("the audio to stop", () -> !audio().isActive());
	}

	@Test
	public void headsetUnplugPausesAndPlugResumesAndACallPausesUntilItEnds() {
		// These settings are written before launch, so the app sees them from the start.
		prefs.edit().putBoolean("audio_pause_on_output_disconnect", true).putBoolean("audio_resume_on_headset_connect", true)
				.putBoolean("audio_resume_after_call", true).commit();
		launch();
		playShow(0);
		Device.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Device.waitFor("a pause on unplug", () -> audio().getPlayerState() == AudioService.PlayerState.PAUSED);
		Device.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		Device.waitFor("playback on plug", () -> audio().isPlaying());

		TelephonyManager telephony = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses playback, and the return to idle resumes it because
		// resume-after-call is on.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Device.waitFor("a pause during the call", () -> audio().getPlayerState() == AudioService.PlayerState.PAUSED);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Device.waitFor("playback after the call", () -> audio().isPlaying());

		// Stopped while paused, the audio stays stopped when the headset comes back.
		Device.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Device.waitFor("a pause on unplug", () -> audio().getPlayerState() == AudioService.PlayerState.PAUSED);
		notificationView().findViewById(R.id.notification_collapse).performClick();
		Device.waitFor("the audio to stop", () -> !audio().isActive());
		Device.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		Device.idle();
		// No service start was queued, so a plug after a full stop does not bring the audio back.
		assertNull(shadowOf(Device.app()).peekNextStartedService());
	}

	@Test
	public void aDeveloperDownloadsAShowAndPlaybackPrefersTheDownloadedFile() throws Exception {
		// The installed package makes the app treat the device as a developer's, which lets it
		// offer downloads.
		Device.makeDeveloperDevice();
		DownloadManager downloads = (DownloadManager) Device.app().getSystemService(Context.DOWNLOAD_SERVICE);
		// Tapped before its show has loaded (the app started offline), the toggle does nothing.
		ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so the device can be brought back online later.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		((MainApplication) Device.app()).initModelData();
		// A show that has not loaded is opened offline, so the download toggle has nothing to act
		// on.
		PlaylistActivity early = Device.start(PlaylistActivity.class, new Intent(Device.app(), PlaylistActivity.class).putExtra("showDate", "2026-10-02"));
		early.findViewById(R.id.show_downloaded_no).performClick();
		assertEquals(0, shadowOf(downloads).getRequestCount());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Back online, the list is updated before launch so the newest show can be opened.
		MainApplication.getModel().getShowsList().update();
		launch();
		ListView shows = (ListView) main.findViewById(R.id.browselist);
		PlaylistActivity playlistActivity = openPlaylist(shows);
		Show show = completeShow((String) shows.getItemAtPosition(0));
		Device.waitFor("the tracks", () -> ((ListView) playlistActivity.findViewById(R.id.playlist)).getCount() > 0);
		playlistActivity.findViewById(R.id.show_downloaded_no).performClick();
		assertEquals(1, shadowOf(downloads).getRequestCount());
		// The download request's uri contains the show number.
		assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString().contains(String.valueOf(show.getShowNum())));

		// A file named by the show number in audio-cache counts as the downloaded show, and
		// playback then uses its path instead of the stream url.
		File downloaded = new File(Device.app().getExternalFilesDir("audio-cache"), String.valueOf(show.getShowNum()));
		assertTrue(downloaded.createNewFile());
		shadowOf(shows).performItemClick(0);
		Device.waitFor("the show to play", () -> audio().isPlaying());
		assertEquals(downloaded.getAbsolutePath(), Device.dataSource());
	}

	@Test
	public void displaySettingsKeepTheScreenOnHideTheBarOnThePlayerAndEnlargeItsText() {
		// A premium purchase is held before launch, along with all three display settings.
		Store.holdPremiumPurchase((MainApplication) Device.app());
		prefs.edit().putBoolean("display_keep_screen_on", true).putBoolean("display_hide_actionbar_playing", true)
				.putBoolean("display_large_playing", true).commit();
		launch();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(main.getSupportActionBar().isShowing());
		TextView title = (TextView) main.findViewById(R.id.now_playing_title);
		// A 36 sp title text size, converted to pixels with the display's scaled density and
		// compared within 0.01.
		assertEquals(36f * main.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01f);
		Device.controllerOf(main).pause();
		// Pausing the activity releases the wake lock.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
