package com.pridevel.radioapp;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		Device.setUp();
	}

	@Test
	public void launcherOpensTheMainScreenWithTheShowsList() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Device.waitFor("the splash to finish", splash::isFinishing);
		TabActivityV2 main = Device.startedActivity(splash, TabActivityV2.class);
		Device.waitFor("the shows list", () -> ((ListView) main.findViewById(R.id.browselist)).getCount() > 2);
		assertTrue(main.mViewPagerAdapter.getCount() >= 3);
	}
}
