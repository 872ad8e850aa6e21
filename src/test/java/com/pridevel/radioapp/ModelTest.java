/*
 * Each test starts from a fresh device and the application's model, fed by setUp with one canned
 * reply. The tests then check what the model's callers rely on: lookup of parsed shows by date, by
 * playlist id and by playback position, and which getShow forms may return null. They also check
 * that the random track respects the access level and that a parsed show is still there after a
 * new process.
 */
package com.pridevel.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.pridevel.radioapp.billing.BillingManager;
import com.pridevel.radioapp.billing.Store;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.ModelJson;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.remoteproviders.ShowProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

/**
 * The rules the model's jobs rest on: shows parsed into the model, the getShow forms, the random
 * track's access limit and shows stored on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	/**
	 * Single quotes are swapped for double ones so the JSON stays readable. The reply holds a
	 * 180000 ms show with three items starting at 0, 60000 and 120000 ms, a second show with no
	 * playlist, and an entry marked datafound 0.
	 */
	private static final String REPLY = ("{'custom':'2026-11-06','showinfo':{"
			+ "'2026-11-06':{'datafound':1,'showdate':'2026-11-06','shownum':1106,'durationms':180000,'playlist':["
			+ "{'ix':'1','mspos':0,'item_text':'A - B','item_struct':[{'type':'song','artist':'A','song':'B'}]},"
			+ "{'ix':'2','mspos':60000,'item_text':'Break','item_struct':[{'type':'remark','text':'Break'}]},"
			+ "{'ix':'3','mspos':120000,'item_text':'C - D / live','item_struct':[{'type':'song','artist':'C','song':'D'},{'type':'remark','text':'live'}]}]},"
			+ "'2026-10-30':{'datafound':1,'showdate':'2026-10-30','shownum':1105},"
			+ "'2026-11-13':{'datafound':0}}}").replace('\'', '"');

	private Model model;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		model = MainApplication.getModel();
		JsonNode reply = ModelJson.getJsonObjectMapper().readTree(REPLY);
		// Only the showinfo object goes to the parser; the other top-level key plays no part in
		// these tests.
		ShowProvider.parseJsonShowsHash(model, ModelJson.getJsonObjectMapper(), reply.path("showinfo"));
	}

	@Test
	public void aParsedShowIsFoundByDateByPlidAndByPosition() {
		Show show = model.getShow("2026-11-06");
		assertTrue(show.isComplete());
		// The entry marked datafound 0 produces no show.
		assertNull(model.getShow("2026-11-13"));

		// A plid is the show number, an underscore and the item's ix: 1106 matches the first
		// show's shownum, and 2 picks its remark.
		Model.PlaylistItemIdentifiers ids = model.resolvePlid("1106_2");
		assertEquals("2026-11-06", ids.showDate);
		PlaylistItem remark = show.findItemByIx(ids.ix);
		assertEquals("Break", remark.getPlaylistItemStruct().get(0).getText());
		assertEquals("2026-11-06", remark.getShowDate());
		// An unknown show number still yields an identifiers object, with a null date.
		assertNull(model.resolvePlid("9999_1").showDate);

		// A negative position falls to the first item. 119999 stays in item 2 because item 3
		// starts at 120000, and anything past the end lands on the last item.
		assertEquals("1", show.findItemAtMs(-1000).getIx());
		assertEquals("2", show.findItemAtMs(60000).getIx());
		assertEquals("2", show.findItemAtMs(119999).getIx());
		assertEquals("3", show.findItemAtMs(500000).getIx());
		// The last item runs to the show's end: 180000 minus 120000 gives 60000.
		assertEquals(60000, (int) show.findItemAtMs(500000).getMsDuration());
		// The first title comes from the song part, not from the trailing remark.
		assertEquals("D", show.findItemAtMs(500000).getFirstTitle());
	}

	@Test
	public void getShowFormsThatCallersDereferenceNeverGiveNull() {
		assertNull(model.getShow("2026-01-01"));
		// Unlike the one-argument form, the two-flag form hands back an incomplete show instead of
		// null.
		assertNotNull(model.getShow("2026-01-01", true, true));
		assertFalse(model.getShow("2026-01-01", true, true).isComplete());
		assertNotNull(model.getShow(null, 27, null));

		// A complete show answers the callback at once.
		final Object[] answer = new Object[1];
		model.getShow("2026-11-06", new Model.ObjectCallback() {
			@Override
			public void send(Object object) {
				answer[0] = object;
			}
		});
		assertSame(model.getShow("2026-11-06"), answer[0]);

		// Only a show with its playlist is handed to the callback form's callers, who play it.
		assertFalse(model.getShow("2026-10-30").isComplete());
		// The show without a playlist is incomplete, so this form returns null for it.
		assertNull(model.getShow("2026-10-30", (Model.ObjectCallback) null));
	}

	@Test
	public void theRandomTrackComesFromAShowThisAccessLevelMayPlay() {
		model.getShowsList().update();
		// Waits on the live shows list until it holds more than five dates.
		Device.waitFor("the shows list", () -> model.getShowsList().showDates().size() > 5);
		String newest = model.getShowsList().latestShowDate();
		// The list's last entry is taken as the oldest show.
		String oldest = model.getShowsList().showDates().get(model.getShowsList().showDates().size() - 1);
		// Both ends get playlists, so either could be drawn.
		ListenTest.completeShow(newest);
		ListenTest.completeShow(oldest);
		HashSet<String> played = new HashSet<String>();
		for (int i = 0; i < 40; i++) {
			played.add(model.getRandomPlaylistItem().getShowDate());
		}
		// In 40 draws with free access, the oldest show is not picked once.
		assertFalse(played.contains(oldest));

		Store.holdPremiumPurchase((MainApplication) Device.app());
		// The held purchase only counts once billing is queried.
		BillingManager.queryBilling(Device.app());
		for (int i = 0; i < 40; i++) {
			played.add(model.getRandomPlaylistItem().getShowDate());
		}
		// The set keeps the first round's dates, so this check rests on the 40 premium draws
		// alone.
		assertTrue(played.contains(oldest));
	}

	@Test
	public void aStoredShowIsFoundAgainAfterARestart() {
		// The show parsed in setUp must come back from storage with all three items.
		Device.newProcess();
		Show show = MainApplication.getModel().getShow("2026-11-06");
		assertTrue(show.isComplete());
		assertEquals(3, show.getPlaylist().size());
		assertEquals("C", show.findItemByIx("3").getFirstArtist());
	}
}
