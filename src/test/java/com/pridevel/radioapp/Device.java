package com.pridevel.radioapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pridevel.radioapp.audioplayer.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * The device's part under Robolectric: it runs the services the app starts, binds AudioService,
 * gives the media player media info for every source, and starts the activities the app asks for.
 */
public final class Device {
	public static final int MEDIA_DURATION_MS = 3600000;

	private static final HashMap<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId = 1;

	private Device() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Call first in each test: media info for every source, AudioService ready to bind, and the
	 * stand-in server reachable.
	 */
	public static void setUp() {
		services.clear();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 100));
		AudioService audioService = (AudioService) service(AudioService.class);
		Intent bindIntent = new Intent(app(), AudioService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), AudioService.class), audioService.onBind(bindIntent));
		waitFor("the stand-in server", Device::serverUp);
	}

	private static boolean serverUp() {
		try (Socket socket = new Socket("127.0.0.1", Integer.getInteger("station.http.port", 80))) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static Service service(Class<? extends Service> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return controller.get();
	}

	/**
	 * Runs every service start the app has asked for, as the system would.
	 */
	public static void runServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			try {
				Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				service.onStartCommand(intent, 0, startId++);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * The activity that the given one started, brought up as the system would.
	 */
	public static <T extends Activity> T startedActivity(Activity from, Class<T> activityClass) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(activityClass.getName())) {
			fail("expected a start of " + activityClass.getSimpleName() + ", got " + intent);
		}
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
		return controller.setup().get();
	}

	/**
	 * Lets the main looper, the app's services and its network threads run until the condition
	 * holds.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			runServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
