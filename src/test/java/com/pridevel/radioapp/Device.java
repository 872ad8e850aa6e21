package com.pridevel.radioapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;

import com.pridevel.radioapp.audioplayer.AudioService;
import com.pridevel.radioapp.billing.BillingManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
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
	private static final HashMap<Activity, ActivityController<? extends Activity>> activities = new HashMap<>();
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
		newProcess();
		deleteFiles(app().getExternalFilesDir(null));
		services.clear();
		activities.clear();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 100));
		AudioService audioService = (AudioService) service(AudioService.class);
		Intent bindIntent = new Intent(app(), AudioService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), AudioService.class), audioService.onBind(bindIntent));
		waitFor("the stand-in server", Device::serverUp);
	}

	/**
	 * Robolectric keeps the app's classes between tests, so their static state is cleared as a
	 * new process would have it; the app's files stay.
	 */
	public static void newProcess() {
		if (MainApplication.getModel() != null) {
			MainApplication.getModel().cleanup(true);
		}
		try {
			for (String[] field : new String[][] {
					{"com.pridevel.radioapp.global.Model", "stream", "wefunkSearchState"},
					{"com.pridevel.radioapp.billing.BillingManager", "inAppBillingHelper"},
					{"com.pridevel.radioapp.global.remoteproviders.WefunkLoginProvider", "responseReceiver"}}) {
				for (int i = 1; i < field.length; i++) {
					Field f = Class.forName(field[0]).getDeclaredField(field[i]);
					f.setAccessible(true);
					f.set(null, null);
				}
			}
			for (String[] field : new String[][] {
					{"com.pridevel.radioapp.global.Model", "shows"},
					{"com.pridevel.radioapp.global.CallbackRegistry", "callbackRegistries"},
					{"com.pridevel.radioapp.global.ShowResolver", "showNumFromDate"},
					{"com.pridevel.radioapp.global.ShowResolver", "showDateFromNum"},
					{"com.pridevel.radioapp.accesslevel.AccessManager", "accessList"}}) {
				Field f = Class.forName(field[0]).getDeclaredField(field[1]);
				f.setAccessible(true);
				Object value = f.get(null);
				value.getClass().getMethod("clear").invoke(value);
			}
			Field loaded = Class.forName("com.pridevel.radioapp.global.Model").getDeclaredField("loadedStoredShows");
			loaded.setAccessible(true);
			loaded.set(null, false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		BillingManager.getInAppBillingHelperState().clear();
	}

	private static void deleteFiles(File directory) {
		File[] files = directory.listFiles();
		for (File file : files == null ? new File[0] : files) {
			deleteFiles(file);
			file.delete();
		}
	}

	private static boolean serverUp() {
		try (Socket socket = new Socket("127.0.0.1", Integer.getInteger("station.http.port", 80))) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The app takes a device with this package installed for a developer's.
	 */
	public static void makeDeveloperDevice() {
		PackageInfo developerPackage = new PackageInfo();
		developerPackage.packageName = "com.pridevel.dungeons";
		developerPackage.applicationInfo = new ApplicationInfo();
		developerPackage.applicationInfo.packageName = developerPackage.packageName;
		shadowOf(app().getPackageManager()).installPackage(developerPackage);
	}

	public static Service service(Class<? extends Service> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return controller.get();
	}

	public static MediaPlayer mediaPlayer() {
		try {
			Field field = AudioService.class.getDeclaredField("mediaPlayer");
			field.setAccessible(true);
			return (MediaPlayer) field.get(service(AudioService.class));
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A seek in a network stream ends with the player reporting that buffering is over.
	 */
	public static void seekBuffered() {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(mediaPlayer()).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
	}

	/**
	 * What AudioService's media player plays.
	 */
	public static String dataSource() {
		try {
			DataSource source = shadowOf(mediaPlayer()).getDataSource();
			Field name = DataSource.class.getDeclaredField("dataSource");
			name.setAccessible(true);
			return (String) name.get(source);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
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
		return start(activityClass, intent);
	}

	public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		activities.put(controller.get(), controller);
		return controller.get();
	}

	public static ActivityController<? extends Activity> controllerOf(Activity activity) {
		return activities.get(activity);
	}

	/**
	 * Hands the next activity start of the app to an activity already running, as
	 * FLAG_ACTIVITY_REORDER_TO_FRONT does.
	 */
	public static Intent deliverNextStart(Activity from, TabActivityV2 main) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		main.onNewIntent(intent);
		return intent;
	}

	/**
	 * Opens the app from the launcher and waits for the main screen with the shows list.
	 */
	public static TabActivityV2 launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SplashActivity splash = start(SplashActivity.class, launch);
		waitFor("the splash to finish", splash::isFinishing);
		TabActivityV2 main = startedActivity(splash, TabActivityV2.class);
		waitFor("the shows list", () -> ((ListView) main.findViewById(R.id.browselist)).getCount() > 1);
		return main;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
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
