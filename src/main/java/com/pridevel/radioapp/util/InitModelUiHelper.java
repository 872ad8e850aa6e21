/*
 * Shows a splash view until the application's model data is initialized, then runs an optional
 * follow-up on the UI thread. initIfNecessary checks the application's state. If the data is
 * ready, it hides the splash and runs the follow-up right away; otherwise it shows the splash,
 * wires the retry button and schedules an InitTask. InitTask loads the data on a background thread
 * only when a network is connected, switching the splash between its loading and network-error
 * views on the UI thread. Without a network it does no loading and waits for a retry.
 */
package com.pridevel.radioapp.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pridevel.radioapp.MainApplication;
import com.pridevel.radioapp.R;
import com.pridevel.radioapp.global.UsageStats;
import com.pridevel.radioapp.global.UtilStatic;

/**
 * Holds only static helpers and a nested task; being abstract, the class itself cannot be
 * instantiated.
 */
public abstract class InitModelUiHelper {
	/**
	 * Returns true if the full app initialization was started
	 */
	public static boolean initIfNecessary(Activity activity,
			Runnable postInitRunnable) {

		boolean alreadyInitialized = false;

		MainApplication mainApplication = (MainApplication) activity
				.getApplication();

		alreadyInitialized = mainApplication.isInitialized();

		if (alreadyInitialized) {
			Log.v("InitModelUiHelper.initIfNecessary", "Already initialized");
			setLoadingUiVisible(activity, false, false);
			// runOnUiThread runs the runnable at once when called from the UI thread, otherwise it
			// is posted there.
			if (postInitRunnable != null)
				activity.runOnUiThread(postInitRunnable);
		} else {
			Log.v("InitModelUiHelper.initIfNecessary",
					"* not Already initialized!");
			setLoadingUiVisible(activity, true, false);
			beginInit(activity, postInitRunnable);
		}
		// True means loading has only been scheduled, so the follow-up has not run yet.
		return (!alreadyInitialized);
	}

	private static void beginInit(final Activity activity, final Runnable postInitRunnable) {

		// If the layout has no splash view, no retry button is wired, but loading is still
		// scheduled below.
		final View uiView = activity.findViewById(R.id.splashUi);

		if (uiView != null) {
			View retryButton = uiView.findViewById(R.id.retry);
			retryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// A fresh InitTask on each click, since an AsyncTask instance can execute only
					// once.
					new InitTask(activity, postInitRunnable).execute();
				}
			});
		}

		// start the init task after a short delay
		new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs on the main looper, meeting AsyncTask's rule that execute be called from
				// the UI thread, after the message currently being handled.
				new InitTask(activity, postInitRunnable).execute();
			}
		}, 1);
	}

	/**
	 * useAnimation matters only when hiding. Showing first applies the current low-memory setting
	 * to the splash image.
	 */
	public static void setLoadingUiVisible(Activity activity, boolean visible,
			boolean useAnimation) {
		final View uiView = activity.findViewById(R.id.splashUi);
		if (uiView != null) {
			Log.v("InitModelUiHelper.setLoadingUiVisible",
					"setLoadingUiVisible, visible=" + visible);
			if (visible) {
				setLowMemoryMode(activity, MainApplication.isLowMemoryMode());
				uiView.setVisibility(View.VISIBLE);
			} else {
				activity.getWindow().setBackgroundDrawableResource(
						android.R.drawable.screen_background_dark);
				if (useAnimation)
					UtilStatic.hideWithFadeOut(activity, null, R.id.splashUi,
							null);
				else
					uiView.setVisibility(View.GONE);
				// free image resources
				ImageView image = (ImageView) uiView
						.findViewById(R.id.splash_image_loading);
				// Clears the splash image so its drawable can be freed once the splash is hidden.
				image.setImageDrawable(null);
			}
		}
	}

	/**
	 * In low-memory mode the image's drawable is cleared; otherwise its background is cleared, so
	 * only one of the two stays loaded.
	 */
	private static void setLowMemoryMode(Activity activity, boolean isLowMemory) {
		final View uiView = activity.findViewById(R.id.splashUi);
		Log.v("InitModelUiHelper.setLowMemoryMode", "isLowMemory=" + isLowMemory);
		Log.v("InitModelUiHelper.setLowMemoryMode", "splashUi=" + uiView);
		if (uiView != null) {
			if (isLowMemory) {
				ImageView image = (ImageView) uiView
						.findViewById(R.id.splash_image_loading);
				image.setImageDrawable(null);
			} else {
				ImageView image = (ImageView) uiView
						.findViewById(R.id.splash_image_loading);
				image.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * Looks up the application and splash view in its constructor, which runs on the UI thread, so
	 * doInBackground only reads these fields.
	 */
	static class InitTask extends AsyncTask<Void, Void, Void> {
		final Activity activity;
		private final MainApplication application;
		final View uiView;
		private final Runnable postInitRunnable;

		public InitTask(Activity activity, Runnable postInitRunnable) {
			this.activity = activity;
			application = (MainApplication) activity.getApplication();
			uiView = activity.findViewById(R.id.splashUi);
			this.postInitRunnable = postInitRunnable;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// detect network capability
			if (application != null) {
				// Without a network no data is loaded: the error view is shown and the retry
				// button must start a new task.
				if (UtilStatic.networkConnected(application)) {
					// update splashUi - show "loading" status
					if (uiView != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								uiView.findViewById(R.id.loading).setVisibility(
										View.VISIBLE);
								uiView.findViewById(
										com.pridevel.radioapp.R.id.network_error)
										.setVisibility(View.GONE);
							}
						});
					}
					Log.v("InitModelUiHelper.beginInit(...).new AsyncTask() {...}.doInBackground",
							"about to call initModelData");
					// Timing is recorded only when the data was not yet initialized, so a retry
					// after success logs nothing.
					boolean shouldLogTime = !application.isInitialized(); // only
																			// log
																			// time
																			// when
																			// not
																			// yet
																			// initialized
					if (shouldLogTime)
						UsageStats.startTimingEvent("splashStartup");
					// Runs on the background thread, so the splash UI stays responsive while the
					// data loads.
					application.initModelData();
					if (shouldLogTime)
						UsageStats.logTimingEvent("splashStartup", "category",
								"loading", "action", "splash");
					Log.v("InitModelUiHelper.beginInit(...).new Runnable() {...}.run",
							"about to finish splash");
					// A supplied runnable replaces the default step of fading the splash out.
					if (postInitRunnable != null)
						activity.runOnUiThread(postInitRunnable);
					else
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								InitModelUiHelper.setLoadingUiVisible(activity,
										false, true);
							}
						});
				} else {
					if (uiView != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								uiView.findViewById(R.id.loading).setVisibility(
										View.GONE);
								uiView.findViewById(
										com.pridevel.radioapp.R.id.network_error)
										.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}
			return null;
		}
	}
}
