/*
 * Starts the app the way a launcher does, walks from the splash to the main screen, and records
 * the player and browse pages. Each page is saved as a PNG under target/, and the visible texts
 * are printed. NATIVE graphics mode and a fixed screen qualifier give the screenshots real pixels
 * at a set size.
 */
package com.pridevel.radioapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app as a phone's launcher does, under Robolectric (the host here), against
 * the stand-in server. It waits for the main screen, saves screenshots of the player and browse
 * pages under target/ and prints the texts on screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class LauncherRun {
	@Test
	public void start() throws Exception {
		Device.setUp();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Built straight through Robolectric rather than Device.start, because the splash's
		// controller is never needed later.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Device.waitFor("the splash to finish", splash::isFinishing);
		TabActivityV2 main = Device.startedActivity(splash, TabActivityV2.class);
		// The player page comes first, so its now-playing info has to be shown before the first
		// screenshot.
		Device.waitFor("the live track on the player", () -> main.findViewById(R.id.now_playing_info).isShown());
		Device.waitFor("the shows list", () -> ((ListView) main.findViewById(R.id.browselist)).getCount() > 1);
		show(main, "player");
		// Passing false switches pages without the smooth scroll, so the browse page is in place
		// at once.
		main.mViewPager.setCurrentItem(main.mViewPagerAdapter.getItemPosition("browse"), false);
		Device.waitFor("the browse page", () -> main.findViewById(R.id.browselist).isShown());
		show(main, "browse");
	}

	private static void show(TabActivityV2 main, String page) throws Exception {
		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so it covers the whole window. The
		// FileOutputStream below fails if target/ does not exist under the working directory.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		String file = "target/start-" + page + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + page + " page, screenshot " + file + ", texts on screen:");
		printTexts(screen);
	}

	private static void printTexts(View view) {
		// Prints only TextViews that are shown, have part of them on screen and are not empty, so
		// texts on off-screen pager pages are left out.
		if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
				&& ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			// Walks the view tree depth first, so texts print in layout order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
