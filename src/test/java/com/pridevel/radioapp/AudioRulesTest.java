/*
 * Checks the rules AudioService and the shows list keep, under Robolectric: track stepping at the
 * edges of a show, what plays when a show ends, resume positions, kept stream urls, reactions to
 * unplugging and calls, and the callback registry. Most tests launch the main screen and start a
 * show by sending AudioService an intent with a "showDate" extra taken from a browse-list row.
 * They then poll with Device.waitFor, which runs queued service starts and idles the main looper
 * until a condition holds or 20 s pass. The tests check what the app stored by reading the same
 * preference file the app writes.
 */
package com.pridevel.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.pridevel.radioapp.audioplayer.AudioService;
import com.pridevel.radioapp.global.CallbackRegistry;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.ShowsList;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.remoteproviders.ShowProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the listening jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
	/**
	 * Set by the tests that launch the app; it stays null in the tests that use only the model or
	 * the registry, so the showDate and play helpers need a launch first.
	 */
	private TabActivityV2 main;
	/**
	 * The preference file the app writes resume positions and the whitelist to; tests read it
	 * directly and write settings into it.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Runs before anything else: it clears the app's static state and files and makes
		// AudioService ready to bind.
		Device.setUp();
		prefs = Device.app().getSharedPreferences("PrideVelPrefs", 0);
	}

	/**
	 * Fetched anew at each use rather than kept in a field, because Device.service builds a new
	 * instance once the previous one has stopped itself.
	 */
	private static AudioService audio() {
		return ListenTest.audio();
	}

	/**
	 * Rows of the browse list hold show-date strings; row 0 is the first shown, and further rows
	 * follow in the list's order.
	 */
	private String showDate(int row) {
		return (String) ((ListView) main.findViewById(R.id.browselist)).getItemAtPosition(row);
	}

	/**
	 * Starts the show by a direct service start instead of a row click, then returns it once its
	 * details are complete, so its playlist can be read at once.
	 */
	private Show play(int row) {
		String showDate = showDate(row);
		Intent intent = new Intent(Device.app(), AudioService.class).putExtra("showDate", showDate);
		Device.app().startService(intent);
		// Both checks are needed: after an earlier show, isPlaying alone could already be true for
		// the wrong show.
		Device.waitFor("show " + showDate + " to play", () -> audio().isPlaying() && showDate.equals(audio().getPlayingSongStatus().showDate));
		return ListenTest.completeShow(showDate);
	}

	/**
	 * seekBuffered matters after each seek: it idles the main looper and then reports the end of
	 * buffering, as a network stream does after a seek.
	 */
	private void seek(int ms) {
		audio().seekTo(ms, false);
		Device.seekBuffered();
	}

	private void waitForItem(PlaylistItem item) {
		Device.waitFor("track " + item.getIx(), () -> item.getIx().equals(audio().getPlayingSongStatus().itemIx));
	}

	/**
	 * Previous at the first track stays on it, next at the last track stays on it, and previous
	 * after a track has played a few seconds goes back to that track's start.
	 */
	@Test
	public void previousAndNextStayWithinTheShowAndPreviousRestartsATrackUnderWay() {
		main = Device.launch();
		Show show = play(0);
		List<PlaylistItem> tracks = show.getPlaylist();
		// At the very start of the show there is no earlier track, so the player stays on track 0.
		audio().seekPreviousItem();
		Device.seekBuffered();
		waitForItem(tracks.get(0));

		PlaylistItem last = tracks.get(tracks.size() - 1);
		// Puts playback 5 s into the last track, so that track is clearly under way.
		seek(last.getMsPos() + 5000);
		waitForItem(last);
		audio().seekNextItem();
		Device.seekBuffered();
		waitForItem(last);
		// Next from the last track stays within the show: the player is still on the last track,
		// and its position is before the point it had reached.
		assertTrue(audio().getCurrentPosition() < last.getMsPos() + 5000);

		seek(last.getMsPos() + 5000);
		audio().seekPreviousItem();
		Device.seekBuffered();
		// The 1000 ms margin allows for the little playback that passes after the restart; a
		// restart puts the position near last.getMsPos().
		assertTrue(audio().getCurrentPosition() < last.getMsPos() + 1000);
		waitForItem(last);
	}

	@Test
	public void theEndOfAShowStartsTheOneBeforeItOrElseTheNewest() {
		main = Device.launch();
		Show show = play(1);
		// Every source gets a duration of MEDIA_DURATION_MS (3600000 ms) from the media info
		// provider set in Device.setUp. Seeking to 3599700 and idling 1 s of looper time runs the
		// player past its end.
		seek(Device.MEDIA_DURATION_MS - 300);
		// Advances the main looper's clock by one second, so the completion and any delayed work
		// it posts can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Device.waitFor("the show before it", () -> show.getPreviousShowDate().equals(audio().getPlayingSongStatus().showDate)
				&& audio().isPlaying());

		// The oldest listed show has no listed show before it, so the newest follows.
		int limit = main.getResources().getInteger(R.integer.max_number_shows_nonpremium);
		// With limit listed newest shows, row limit - 1 is the oldest of them; when it ends,
		// playback wraps around to row 0.
		play(limit - 1);
		seek(Device.MEDIA_DURATION_MS - 300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Device.waitFor("the newest show", () -> showDate(0).equals(audio().getPlayingSongStatus().showDate) && audio().isPlaying());
	}

	@Test
	public void radioClearsTheResumePositionAndAShowPositionIsKeptWhenPaused() {
		main = Device.launch();
		Show show = play(0);
		PlaylistItem second = show.getPlaylist().get(1);
		seek(second.getMsPos() + 2000);
		audio().pause();
		assertEquals(show.getShowDate(), prefs.getString("resumeShowDate", null));
		// Checked with >= because playback moves on a little between the seek and the pause.
		assertTrue(prefs.getInt("resumeMs", 0) >= second.getMsPos() + 2000);

		main.findViewById(R.id.radioItem).performClick();
		// Waiting for a playlist item makes sure the radio has really taken over, not just been
		// asked to start.
		Device.waitFor("the radio's track", () -> audio().isRadio() && audio().getPlayingSongStatus().playlistItem != null);
		assertNull(prefs.getString("resumeShowDate", null));
		// The default of -1 tells a stored 0 apart from a missing key, so this proves the position
		// was reset and not removed.
		assertEquals(0, prefs.getInt("resumeMs", -1));
	}

	@Test
	public void aShowsStreamUrlIsKeptForItsNextPlay() {
		main = Device.launch();
		String cached = play(0).getShowDate();
		String other = showDate(1);
		// The same call completeShow uses to fetch a show's details. Waiting for them means the
		// later offline failure concerns the stream url, not the details.
		MainApplication.getModel().getShow(other, true);
		Device.waitFor("show " + other, () -> MainApplication.getModel().getShow(other).isComplete());
		audio().stopAudio(false);
		ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app sees the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		Device.app().startService(new Intent(Device.app(), AudioService.class).putExtra("showDate", other));
		// Runs the start and idles once, rather than waiting, because the check is that nothing
		// starts.
		Device.runServices();
		Device.idle();
		assertFalse(audio().isActive());
		Device.app().startService(new Intent(Device.app(), AudioService.class).putExtra("showDate", cached));
		Device.waitFor("the show with the kept url", () -> audio().isPlaying());
	}

	@Test
	public void aShowWhoseDetailsNeverArriveStillStops() throws Exception {
		main = Device.launch();
		String showDate = showDate(2);
		Integer showNum = MainApplication.getModel().getShowsList().showNum(showDate);
		// An empty file is enough, because the media info provider gives every source a duration.
		// createNewFile is true only for a new file, which setUp's file deletion ensures.
		assertTrue(new File(Device.app().getExternalFilesDir("audio-cache"), showNum.toString()).createNewFile());
		ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Device.app().startService(new Intent(Device.app(), AudioService.class).putExtra("showDate", showDate));
		Device.waitFor("the downloaded show", () -> audio().isPlaying());
		// Confirms that the details really never arrived while offline.
		assertFalse(MainApplication.getModel().getShow(showDate).isComplete());
		audio().stopAudio(true);
		assertFalse(audio().isActive());
	}

	@Test
	public void unplugAndCallsActOnlyAsTheSettingsSay() {
		main = Device.launch();
		play(0);
		Device.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		TelephonyManager telephony = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Device.idle();
		assertTrue(audio().isPlaying());
		// Ends the call so that call handling does not mix with the unplug checks that follow.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

		// Pausing on unplug without resuming on plug stops the audio altogether.
		prefs.edit().putBoolean("audio_pause_on_output_disconnect", true).commit();
		Device.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Device.waitFor("the audio to stop", () -> !audio().isActive());
		Device.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		Device.idle();
		// Runs any service start the plug broadcast queued, so the assertion also covers a restart
		// through the service.
		Device.runServices();
		assertFalse(audio().isActive());
	}

	@Test
	public void theShowsListKeepsNewShowsOnceAndAddsWhitelistedShows() throws Exception {
		Model model = MainApplication.getModel();
		// A show stored before the list first exists is whitelisted.
		ListenTest.completeShow("2026-10-02").store();
		ShowsList showsList = model.getShowsList();
		assertEquals("2026-10-02", prefs.getString("whitelistedShowDates", null));
		showsList.update();
		// The wait ends once the list holds the six dates the test expects from the server.
		Device.waitFor("the shows list", () -> showsList.showDates().size() == 6);
		assertEquals(1, broadcasts(ShowsList.UPDATE_COMPLETE_ACTION));
		ArrayList<String> latest = showsList.latestShowDates(2);
		// latestShowDates(2) returns the two newest dates plus the whitelisted one, three in all,
		// with the whitelisted date last.
		assertEquals(3, latest.size());
		assertEquals("2026-10-02", latest.get(2));
		// Show number and date map to each other both ways through the list.
		assertEquals(Integer.valueOf(1103), showsList.showNum("2026-10-16"));
		assertEquals("2026-10-16", showsList.showDate(1103));

		// An update that finds nothing new tells no one.
		showsList.update();
		// Nothing should happen here, so there is no condition to wait for: real time passes for
		// the network thread, then the looper is idled before counting again.
		Thread.sleep(1500);
		Device.idle();
		assertEquals(1, broadcasts(ShowsList.UPDATE_COMPLETE_ACTION));
		assertEquals(6, showsList.showDates().size());

		// Whitelist entries that aren't show dates are dropped; "NONE" means no whitelist.
		model.cleanup(true);
		prefs.edit().putString("whitelistedShowDates", "2026-10-02,junk").commit();
		// The entry that is not a date is dropped and the valid one is kept, so the count stays 3.
		assertEquals(3, model.getShowsList().latestShowDates(2).size());
		model.cleanup(true);
		prefs.edit().putString("whitelistedShowDates", "NONE").commit();
		assertEquals(2, model.getShowsList().latestShowDates(2).size());
	}

	/**
	 * Counts every broadcast with the given action that the app has sent so far in this test.
	 */
	private static int broadcasts(String action) {
		int count = 0;
		for (Intent intent : shadowOf(Device.app()).getBroadcastIntents()) {
			count += action.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void aRequestMadeRightAfterTheLastReplyForItsKeyIsAnswered() throws Exception {
		Model model = MainApplication.getModel();
		ShowProvider.request(Device.app(), "2026-10-23", null);
		// Polls with plain sleeps, at most 500 × 20 ms, about 10 s, until the first reply has
		// stored a complete show.
		for (int i = 0; model.getShow("2026-10-23") == null || !model.getShow("2026-10-23").isComplete(); i++) {
			assertTrue("the first reply", i < 500);
			Thread.sleep(20);
		}
		// A one-element array lets the anonymous callback store the reply, since it may only
		// capture effectively final locals.
		final Object[] answer = new Object[1];
		ShowProvider.request(Device.app(), "2026-10-23", new Model.ObjectCallback() {
			@Override
			public void send(Object object) {
				answer[0] = object;
			}
		});
		Device.waitFor("the second reply", () -> answer[0] != null);
	}

	@Test
	public void callbacksForOneKeyJoinOneRequestAndRunOnce() {
		CallbackRegistry registry = new CallbackRegistry();
		final List<String> calls = new ArrayList<String>();
		Model.ObjectCallback first = new Model.ObjectCallback() {
			@Override
			public void send(Object object) {
				calls.add("first:" + object);
			}
		};
		Model.ObjectCallback disabled = new Model.ObjectCallback() {
			@Override
			public void send(Object object) {
				calls.add("disabled:" + object);
			}
		};
		disabled.disabled = true;
		// false means the key had no pending request, so the caller must start one; true means it
		// joins one already pending.
		assertFalse(registry.addCallback("rules", "key", first));
		// The same callback is registered twice, yet it runs only once, as the size of 1 below
		// shows.
		assertTrue(registry.addCallback("rules", "key", first));
		assertTrue(registry.addCallback("rules", "key", disabled));
		// The disabled callback is skipped, so only "first:reply" is recorded.
		registry.callCallbacks("rules", "key", "reply");
		// The key's callbacks were used up by the first reply, so "again" reaches none.
		registry.callCallbacks("rules", "key", "again");
		assertEquals(1, calls.size());
		assertEquals("first:reply", calls.get(0));

		// Cleared callbacks are dropped uncalled, and the next request for the key is new.
		registry.addCallback("rules", "other", first);
		registry.clearCallbacks("rules", "other");
		// After the clear, the key counts as new again, even with a null callback.
		assertFalse(registry.addCallback("rules", "other", null));
		registry.callCallbacks("rules", "other", "late");
		assertEquals(1, calls.size());
	}
}
