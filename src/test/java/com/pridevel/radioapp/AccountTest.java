/*
 * Robolectric tests for the premium features: signing in to the station account, syncing
 * favourites with the server, starring songs and shows, and search with its history. Most tests
 * call Store.holdPremiumPurchase and launch the main activity, then drive the UI; others call the
 * providers directly. The answer helper sends a request with a handler-less Model.ObjectCallback
 * and waits until it has been called. serverFavorites fetches the server's lists afresh, so
 * assertions check what reached the server rather than the local lists.
 */
package com.pridevel.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pridevel.radioapp.accesslevel.AccessManager;
import com.pridevel.radioapp.billing.BillingManager;
import com.pridevel.radioapp.billing.Store;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.WefunkAccount;
import com.pridevel.radioapp.global.WefunkFavoriteLists;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.remoteproviders.WefunkFavoritesProvider;
import com.pridevel.radioapp.global.remoteproviders.WefunkLoginProvider;
import com.pridevel.radioapp.global.remoteproviders.WefunkSearchProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The premium jobs: the station account, favourites and search, each from its start.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Null until a test launches the app; the tests that work on the providers alone never set it.
	 */
	private TabActivityV2 main;
	private SharedPreferences prefs;
	/**
	 * Set by launchPremium, or fetched by a test that skips the UI.
	 */
	private WefunkFavoriteLists favorites;

	@Before
	public void setUp() {
		Device.setUp();
		// The same preferences file the login provider reads, so tests can check the stored token
		// and the sync switch.
		prefs = Device.app().getSharedPreferences("PrideVelPrefs", 0);
	}

	private void launchPremium() {
		Store.holdPremiumPurchase((MainApplication) Device.app());
		main = Device.launch();
		// Stops here if the held purchase did not become premium access, before any premium screen
		// is used.
		assertTrue(AccessManager.hasAccess(AccessManager.Access.PREMIUM));
		favorites = MainApplication.getModel().getWefunkFavoriteLists();
	}

	private View favoritesPage() {
		// Fetched on each call rather than stored, so each lookup reads the page's view at that
		// moment.
		return main.mViewPagerAdapter.getPageFragment("favorites").getView();
	}

	private AccountWefunkActivity openAccount() {
		favoritesPage().findViewById(R.id.configure_account).performClick();
		// Returns the account screen that the configure click started.
		return Device.startedActivity(main, AccountWefunkActivity.class);
	}

	private static void enter(AccountWefunkActivity account, String login, String password) {
		((TextView) account.findViewById(R.id.account_username)).setText(login);
		((TextView) account.findViewById(R.id.account_password)).setText(password);
		account.findViewById(R.id.sign_in).performClick();
	}

	private void signIn() {
		AccountWefunkActivity account = openAccount();
		enter(account, "dj", "funky");
		// The screen finishes only on a successful sign-in, since a refused one leaves it open.
		// The second wait needs the first favourites sync to bring in the server's song 1104_2.
		Device.waitFor("the sign-in", account::isFinishing);
		Device.waitFor("the favourites", () -> favorites.favoriteSongs().contains("1104_2"));
	}

	/**
	 * The favourites the server holds for the signed-in user, read afresh.
	 */
	private WefunkFavoritesProvider.FavoritesResponse serverFavorites() {
		// One-element array, so the anonymous callback can hand its answer to the waiting lambda.
		final WefunkFavoritesProvider.FavoritesResponse[] answer = new WefunkFavoritesProvider.FavoritesResponse[1];
		WefunkFavoritesProvider.requestFavoriteLists(Device.app(), WefunkLoginProvider.wefunkActiveAccessToken(Device.app()),
				new Model.ObjectCallback() {
					@Override
					public void send(Object object) {
						answer[0] = (WefunkFavoritesProvider.FavoritesResponse) object;
					}
				}, 1);
		Device.waitFor("the server's favourites", () -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void signInAsksForBothFieldsShowsTheServersRefusalAndStoresTheToken() {
		launchPremium();
		// Before any account is stored, the favourites page shows its no-account panel.
		assertEquals(View.VISIBLE, favoritesPage().findViewById(R.id.no_account).getVisibility());
		AccountWefunkActivity account = openAccount();
		enter(account, "dj", "");
		// An empty password shows the prompt, and no service is started, so nothing is sent.
		assertEquals(View.VISIBLE, account.findViewById(R.id.prompt_empty).getVisibility());
		assertNull(shadowOf(Device.app()).peekNextStartedService());

		// Enter in the password field sends the form once.
		((TextView) account.findViewById(R.id.account_password)).setText("wrong");
		// The toast count is taken before Enter, so the check after idling proves that a key down
		// and a key up gave one refusal, not two.
		int toasts = ShadowToast.shownToastCount();
		account.findViewById(R.id.account_password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		account.findViewById(R.id.account_password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Device.waitFor("the refusal", () -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));
		Device.idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// A refused login stores no credentials.
		assertFalse(WefunkAccount.hasStoredCredentials(account));

		enter(account, "dj", "funky");
		Device.waitFor("the sign-in", account::isFinishing);
		// Only the prefix of the token the server returned is checked.
		assertTrue(prefs.getString("wefunk_accesstoken", "").startsWith("wfsession="));
		Device.waitFor("the synced favourites", () -> favorites.favoriteSongs().contains("1104_2")
				&& favorites.favoriteShowDates().contains("2026-10-16"));
		Device.waitFor("the favourites lists", () -> favoritesPage().findViewById(R.id.favorites_lists).isShown());

		// Sync off: no token is used; the screen shows the choice and signs out.
		AccountWefunkActivity again = openAccount();
		assertEquals("dj", ((TextView) again.findViewById(R.id.account_username_active)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.wefunk_favorites)).isChecked());
		// Clicking the surrounding frame, not the box itself, toggles sync.
		again.findViewById(R.id.wefunk_favorites_frame).performClick();
		assertFalse(((CheckBox) again.findViewById(R.id.wefunk_favorites)).isChecked());
		// The token remains stored, as the sign-out check below relies on, but
		// wefunkActiveAccessToken returns null while sync is off.
		assertNull(WefunkLoginProvider.wefunkActiveAccessToken(again));
		again.findViewById(R.id.clear_login).performClick();
		assertFalse(WefunkAccount.hasStoredCredentials(again));
		// The last broadcast in the account-changed category belongs to the sign-out and must
		// report that access is gone.
		List<Intent> broadcasts = shadowOf(Device.app()).getBroadcastIntents();
		Intent accountChanged = null;
		for (Intent intent : broadcasts) {
			if (intent.hasCategory(WefunkAccount.WEFUNK_ACCOUNT_CHANGED_CATEGORY)) accountChanged = intent;
		}
		assertFalse(accountChanged.getBooleanExtra("hasWefunkAccess", true));
		assertEquals(View.VISIBLE, again.findViewById(R.id.frame_login_inactive).getVisibility());
	}

	@Test
	public void favouritesPanelsFollowAccessAndAccountAndRowsFillAsShowsLoad() {
		launchPremium();
		signIn();
		ListView songs = (ListView) favoritesPage().findViewById(R.id.favorite_songs_list);
		// Rows follow the order of favoriteSongs, so the song's list index is its row; the wait
		// lasts until that row shows the title taken from the loaded show.
		int row = favorites.favoriteSongs().indexOf("1104_2");
		Device.waitFor("the favourite song's title", () -> songs.getChildCount() > row
				&& "Pressure".equals(((TextView) songs.getChildAt(row).findViewById(android.R.id.text1)).getText().toString()));
		// Switches the page from the songs list to the shows list.
		favoritesPage().findViewById(R.id.display_shows).performClick();
		ListView shows = (ListView) favoritesPage().findViewById(R.id.favorite_shows_list);
		Device.waitFor("the favourite show", () -> shows.getChildCount() > 0 && ((TextView) shows.getChildAt(0)
				.findViewById(android.R.id.text1)).getText().toString().startsWith("Show 11"));

		// The view is kept from before the change, so the check below reads the same page.
		View page = favoritesPage();
		AccessManager.removePremiumAccess(Device.app());
		Device.idle();
		// Losing premium swaps the page to its no-access panel and removes the favourites tab from
		// the visible pages.
		assertEquals(View.VISIBLE, page.findViewById(R.id.favorites_noaccess).getVisibility());
		assertFalse(main.mViewPagerAdapter.pagesVisibleNicknames().contains("favorites"));
	}

	@Test
	public void starringAndUnstarringASongAndAShowReachTheServerAndLongPressRemoves() {
		launchPremium();
		signIn();
		ListView browse = (ListView) main.findViewById(R.id.browselist);
		shadowOf(browse).performItemClick(0);
		Device.waitFor("the show to play", () -> ListenTest.audio().isPlaying());
		Show show = MainApplication.getModel().getShow((String) browse.getItemAtPosition(0));
		// The playlist item id is the show number, an underscore and the item index, the form
		// resolvePlid splits; show 1104, item 2 gives 1104_2.
		String plix = show.getShowNum() + "_" + show.getPlaylist().get(0).getIx();
		Device.waitFor("the player", () -> ListenTest.playerText(main).contains(ListenTest.shownAs(show.getPlaylist().get(0))));

		// The empty star adds the song locally at once; the server copy is then polled until it
		// shows up.
		main.findViewById(R.id.song_favorite_no).performClick();
		assertTrue(favorites.favoriteSongs().contains(plix));
		Device.waitFor("the server's copy", () -> serverFavorites().songs.contains(plix));
		main.findViewById(R.id.song_favorite_yes).performClick();
		assertFalse(favorites.favoriteSongs().contains(plix));
		// A removal is held on the server as the item with "!" in front, so the server's list
		// gains "!"+plix rather than simply losing the entry.
		Device.waitFor("the server's removal", () -> serverFavorites().songs.contains("!" + plix));

		View playlist = main.mViewPagerAdapter.getPageFragment("playlist").getView();
		Device.waitFor("the playlist page", () -> ((ListView) playlist.findViewById(R.id.playlist)).getCount() > 0);
		playlist.findViewById(R.id.show_favorite_no).performClick();
		assertTrue(favorites.favoriteShowDates().contains(show.getShowDate()));
		Device.waitFor("the server's copy", () -> serverFavorites().shows.contains(show.getShowDate()));

		// Long-press on a favourite show asks, then removes it.
		favorites.setFavorite(WefunkFavoritesProvider.FavoriteType.SONG, plix, true);
		Device.idle();
		ListView songs = (ListView) favoritesPage().findViewById(R.id.favorite_songs_list);
		int row = favorites.favoriteSongs().indexOf(plix);
		// The long-click listener is called with the row's view and position, and the dialog's
		// positive button confirms the removal.
		songs.getOnItemLongClickListener().onItemLongClick(songs, songs.getChildAt(row), row, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertFalse(favorites.favoriteSongs().contains(plix));
		// The filled star on the playlist page unstars the show.
		playlist.findViewById(R.id.show_favorite_yes).performClick();
		assertFalse(favorites.favoriteShowDates().contains(show.getShowDate()));
	}

	@Test
	public void aStarWithoutAnAccountWaitsForTheSignInAndARandomFavouritePlays() {
		launchPremium();
		ListView browse = (ListView) main.findViewById(R.id.browselist);
		shadowOf(browse).performItemClick(1);
		Device.waitFor("the show to play", () -> ListenTest.audio().isPlaying());
		Show show = MainApplication.getModel().getShow((String) browse.getItemAtPosition(1));
		PlaylistItem track = show.getPlaylist().get(1);
		String plix = show.getShowNum() + "_" + track.getIx();
		// Next skips to the track at index 1, which the player must show before the star is tried.
		main.findViewById(R.id.next).performClick();
		Device.seekBuffered();
		Device.waitFor("the second track", () -> ListenTest.playerText(main).contains(ListenTest.shownAs(track)));

		main.findViewById(R.id.song_favorite_no).performClick();
		// Without an account, the star starts the favourites-screen action instead of starring the
		// song.
		assertEquals(TabActivityV2.ACTION_SCREEN_FAVORITES, shadowOf(main).peekNextStartedActivity().getAction());
		Device.deliverNextStart(main, main);
		assertEquals(main.mViewPagerAdapter.getItemPosition("favorites"), main.mViewPager.getCurrentItem());
		// The star is held back until a sign-in, so the song is not a favourite yet.
		assertFalse(favorites.favoriteSongs().contains(plix));

		signIn();
		Device.waitFor("the pending star", () -> favorites.favoriteSongs().contains(plix));
		Device.waitFor("the server's copy", () -> serverFavorites().songs.contains(plix));

		ListenTest.completeShow("2026-10-23");
		Device.runServices();
		// The random-favourite menu item starts the player service with showDate and ix extras.
		shadowOf(main).clickMenuItem(R.id.menuitem_random_favorite);
		Intent play = shadowOf(Device.app()).peekNextStartedService();
		Show favoriteShow = MainApplication.getModel().getShow(play.getStringExtra("showDate"));
		// Rebuilds the id from the service's extras, so the chosen track must be one of the
		// starred songs.
		assertTrue(favorites.favoriteSongs().contains(favoriteShow.getShowNum() + "_" + play.getStringExtra("ix")));
		Device.waitFor("the favourite to play", () -> ListenTest.audio().isPlaying()
				&& play.getStringExtra("ix").equals(ListenTest.audio().getPlayingSongStatus().itemIx));
	}

	@Test
	public void searchFillsItsPageAndPlaysWhatIsTapped() {
		// Without premium, a search only shows a dialog, and the search tab stays hidden.
		main = Device.launch();
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "groove"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(main.mViewPagerAdapter.pagesVisibleNicknames().contains("search"));

		Store.holdPremiumPurchase((MainApplication) Device.app());
		// After the held purchase and a fresh billing query, the same search opens the search tab.
		BillingManager.queryBilling(Device.app());
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "groove"));
		assertEquals(main.mViewPagerAdapter.getItemPosition("search"), main.mViewPager.getCurrentItem());
		View page = main.mViewPagerAdapter.getPageFragment("search").getView();
		ListView results = (ListView) page.findViewById(R.id.search_results);
		Device.waitFor("the results", () -> results.isShown() && results.getCount() == 4);
		Device.waitFor("the rows to fill", () -> results.getChildCount() > 0
				&& ((TextView) results.getChildAt(0).findViewById(android.R.id.text1)).getText().length() > 0);
		String title = ((TextView) results.getChildAt(0).findViewById(android.R.id.text1)).getText().toString();

		shadowOf(results).performItemClick(0);
		Device.waitFor("the found track to play", () -> ListenTest.audio().isPlaying());
		// Tapping a result plays that track: its first title equals the row's text.
		assertEquals(title, ListenTest.audio().getPlayingSongStatus().playlistItem.getFirstTitle());

		// A show number plays that show.
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "1104"));
		Device.waitFor("show 1104 to play", () -> "2026-10-23".equals(ListenTest.audio().getPlayingSongStatus().showDate)
				&& ListenTest.audio().isPlaying());

		// A query the server refuses shows Retry, even when the answer to the search before it
		// comes later; the history runs an earlier query again.
		SearchFragment.SearchState groove = Model.getWefunkSearchState();
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "groove"));
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "x"));
		// Asks the provider for the earlier query directly, so its reply arrives after the refused
		// one.
		answer(callback -> WefunkSearchProvider.request(Device.app(), "groove", null, callback));
		Device.waitFor("the error", () -> page.findViewById(R.id.search_error).isShown());
		Device.idle();
		assertEquals(groove, Model.getWefunkSearchState());
		page.findViewById(R.id.search_history).performClick();
		AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
		// History is newest first, so the refused query is row 0 and row 1 is the earlier one.
		assertEquals("x", history.getListView().getAdapter().getItem(0));
		shadowOf(history.getListView()).performItemClick(1);
		Device.waitFor("the earlier results", () -> results.isShown() && results.getCount() == 4);

		// Digits too many for a show number are searched as text.
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "12345678901234"));
		Device.waitFor("no results", () -> page.findViewById(R.id.search_noresults).isShown());
	}

	@Test
	public void searchHistoryKeepsTheEightNewestQueriesWithTheirTypes() {
		Store.holdPremiumPurchase((MainApplication) Device.app());
		main = Device.launch();
		// A show number plays the show and is kept out of the history; the screen can still be saved.
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "1104"));
		assertTrue(MainApplication.getModel().getMruLists().getList("searchHistory").isEmpty());
		Device.controllerOf(main).saveInstanceState(new Bundle());
		// A typed search is stored as type::query, here artist::soul; the eight queries after it
		// push it out of the list.
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "soul").putExtra("searchType", "artist"));
		for (int i = 1; i <= 8; i++) {
			main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "query " + i));
		}
		ArrayList<String> history = MainApplication.getModel().getMruLists().getList("searchHistory");
		assertEquals(8, history.size());
		// Plain searches have an empty type, so entries start with "::". The list is newest first
		// and capped at eight: after soul and eight queries, query 8 leads and soul is gone.
		assertEquals("::query 8", history.get(0));
		assertFalse(history.contains("artist::soul"));

		// Repeating a query moves it to the front rather than adding a duplicate, so the size
		// stays eight.
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "query 3"));
		history = MainApplication.getModel().getMruLists().getList("searchHistory");
		assertEquals("::query 3", history.get(0));
		assertEquals(8, history.size());
	}

	/**
	 * The callback has no handler, so send runs on whichever thread replies; the method waits
	 * until an answer has been stored.
	 */
	private static Object answer(java.util.function.Consumer<Model.ObjectCallback> request) {
		final Object[] answer = new Object[1];
		request.accept(new Model.ObjectCallback() {
			@Override
			public void send(Object object) {
				answer[0] = object;
			}
		});
		Device.waitFor("an answer", () -> answer[0] != null);
		return answer[0];
	}

	/**
	 * Signs in through the provider alone and writes the username, password and token into the
	 * preferences, skipping the account screen.
	 */
	private String token() {
		WefunkLoginProvider.LoginResponse login = (WefunkLoginProvider.LoginResponse) answer(
				callback -> WefunkLoginProvider.request(Device.app(), "dj", "funky", callback));
		prefs.edit().putString("wefunk_username", "dj").putString("wefunk_password", "funky")
				.putString("wefunk_accesstoken", login.accessToken).commit();
		return login.accessToken;
	}

	private WefunkFavoritesProvider.SingleFavoriteResponse set(WefunkFavoritesProvider.FavoriteType type, String item, boolean value, String token) {
		return (WefunkFavoritesProvider.SingleFavoriteResponse) answer(
				callback -> WefunkFavoritesProvider.requestSetFavorite(Device.app(), type, item, value, token, callback));
	}

	/**
	 * Counts every favourites update-complete broadcast sent so far; tests compare the count
	 * before and after.
	 */
	private int favoritesBroadcasts() {
		int count = 0;
		for (Intent intent : shadowOf(Device.app()).getBroadcastIntents()) {
			count += WefunkFavoriteLists.UPDATE_COMPLETE_ACTION.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void favouritesMergeNewestFirstAndApplyTheServersRemovals() {
		Model model = MainApplication.getModel();
		model.getShowsList().update();
		// The shows list is loaded first, so the server's song ids can be matched to show dates,
		// as the set response below shows.
		Device.waitFor("the shows list", () -> model.getShowsList().showDates().size() == 6);
		favorites = model.getWefunkFavoriteLists();
		String token = token();
		favorites.update();
		Device.waitFor("the first sync", () -> favorites.favoriteSongs().contains("1104_2"));

		// The response names the song by show date and index rather than by show number: show
		// 1101, item 3 comes back as that show's date followed by _3.
		WefunkFavoritesProvider.SingleFavoriteResponse song = set(WefunkFavoritesProvider.FavoriteType.SONG, "1101_3", true, token);
		assertEquals(WefunkFavoritesProvider.FavoriteType.SONG, song.type);
		assertEquals("2026-10-02_3", song.item);
		WefunkFavoritesProvider.SingleFavoriteResponse show = set(WefunkFavoritesProvider.FavoriteType.SHOW, "2026-10-09", true, token);
		assertEquals("2026-10-09", show.item);
		favorites.update();
		// A newly set favourite merges in at position 0 of both the songs and the shows lists.
		Device.waitFor("the new song on top", () -> favorites.favoriteSongs().indexOf("1101_3") == 0);
		assertEquals("2026-10-09", favorites.favoriteShowDates().get(0));

		// Two removals followed by one update must give exactly one update-complete broadcast, and
		// the untouched song stays.
		int broadcasts = favoritesBroadcasts();
		set(WefunkFavoritesProvider.FavoriteType.SONG, "1101_3", false, token);
		set(WefunkFavoritesProvider.FavoriteType.SHOW, "2026-10-09", false, token);
		favorites.update();
		Device.waitFor("the removals", () -> !favorites.favoriteSongs().contains("1101_3") && !favorites.favoriteShowDates().contains("2026-10-09"));
		Device.idle();
		assertEquals(broadcasts + 1, favoritesBroadcasts());
		assertTrue(favorites.favoriteSongs().contains("1104_2"));

		// A token the server doesn't recognise is refused with the server's own message.
		WefunkFavoritesProvider.SingleFavoriteResponse refused = set(WefunkFavoritesProvider.FavoriteType.SHOW, "2026-10-09", true, "wfsession=none");
		assertFalse(refused.success);
		assertEquals("Not signed in", refused.errorMessage);
	}

	@Test
	public void aFailedLoginAnswersWithAMessage() {
		WefunkLoginProvider.LoginResponse wrong = (WefunkLoginProvider.LoginResponse) answer(
				callback -> WefunkLoginProvider.request(Device.app(), "dj", "nope", callback));
		assertFalse(wrong.success);
		assertEquals("Wrong login or password", wrong.message);

		// No reply at all, as ModelService reports a request that failed.
		final Object[] answer = new Object[1];
		WefunkLoginProvider.request(Device.app(), "nobody", "x", new Model.ObjectCallback() {
			@Override
			public void send(Object object) {
				answer[0] = object;
			}
		});
		// Drops the login service start from the shadow's record, so the only reply is the
		// hand-made broadcast below.
		shadowOf(Device.app()).clearStartedServices();
		// The broadcast carries customId and an error flag but no httpResponseContent, so the
		// parser falls back to its default failure message.
		Device.app().sendBroadcast(new Intent(WefunkLoginProvider.ACTION_RECEIVE_DATA).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("customId", "nobody").putExtra("error", true));
		Device.idle();
		assertFalse(((WefunkLoginProvider.LoginResponse) answer[0]).success);
		// Only a non-empty message is required, not its exact text.
		assertTrue(((WefunkLoginProvider.LoginResponse) answer[0]).message.length() > 0);
	}
}
