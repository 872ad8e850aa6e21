/*
 * Three ways into the app are checked: the launcher route to the main screen with its pages and
 * drawer, a rotated phone's display checks, and the splash screen's offline error followed by a
 * retry once the network is back.
 */
package com.pridevel.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.pridevel.radioapp.global.UtilStatic;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		Device.setUp();
	}

	@Test
	public void launcherOpensTheMainScreenWithItsPagesAndDrawer() {
		TabActivityV2 main = Device.launch();
		for (String page : new String[] {"player", "playlist", "browse", "favorites", "search"}) {
			// Every page exists in the adapter, even those not shown.
			assertNotNull(page, main.mViewPagerAdapter.getPage(page));
		}
		// Without premium and search history, favorites and search stay hidden.
		assertTrue(main.mViewPagerAdapter.pagesVisibleNicknames().containsAll(Arrays.asList("player", "browse")));
		assertFalse(main.mViewPagerAdapter.pagesVisibleNicknames().contains("favorites"));
		assertFalse(main.mViewPagerAdapter.pagesVisibleNicknames().contains("search"));
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// The drawer has one row for each entry the pager adapter counts.
		assertEquals(main.mViewPagerAdapter.getCount(), drawer.getAdapter().getCount());
		assertEquals("Player", main.getSupportActionBar().getTitle());
	}

	@Test
	public void aPhoneTurnedOnItsSideIsWideNowAndTallByNature() {
		// Landscape qualifiers plus a 90-degree rotation make the screen currently wider than
		// tall, while its natural orientation stays tall.
		RuntimeEnvironment.setQualifiers("land");
		shadowOf(((WindowManager) Device.app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertFalse(UtilStatic.isDisplayCurrentlyTallerThanWide(Device.app()));
		assertTrue(UtilStatic.isDisplayNaturallyTallerThanWide(Device.app()));
	}

	@Test
	public void offlineShowsTheNetworkErrorAndRetryStartsOnceOnline() {
		ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The live network info is saved so it can be restored for the retry.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the splash screen see no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Device.waitFor("the network error", () -> splash.findViewById(R.id.network_error).getVisibility() == View.VISIBLE);
		// While offline, the application stays uninitialised.
		assertFalse(((MainApplication) Device.app()).isInitialized());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		splash.findViewById(R.id.retry).performClick();
		// After the network is restored, the retry must finish the splash screen and initialise
		// the application.
		Device.waitFor("the splash to finish", splash::isFinishing);
		assertTrue(((MainApplication) Device.app()).isInitialized());
		TabActivityV2 main = Device.startedActivity(splash, TabActivityV2.class);
		// The main screen's browse list must fill beyond a single row once shows load.
		Device.waitFor("the shows list", () -> ((ListView) main.findViewById(R.id.browselist)).getCount() > 1);
	}
}
