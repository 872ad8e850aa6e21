/*
 * Shows a splash screen while the application's model data initializes, then replaces itself with
 * the tabbed main activity. onCreate records the launching intent's action, categories and extras,
 * then posts a startup task to a main-thread handler. The task checks the network connection. With
 * no connection it shows an error panel whose retry button reposts the same task. Otherwise it
 * initializes the data and calls finishSplash, which forwards the recorded intent parts. onResume
 * swaps the splash image for a plain background when the application is in low-memory mode.
 */
package com.pridevel.radioapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pridevel.radioapp.global.UsageStats;
import com.pridevel.radioapp.global.UtilStatic;

import java.util.Set;

public class SplashActivity extends UsageTrackedActivity {
	
	/**
	 * Copied from the launching intent in onCreate so finishSplash can pass them on to the next
	 * activity; each may be null and is then skipped.
	 */
	Bundle originalExtras;
	String originalAction;
	Set<String> originalCategories;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// set views
        setContentView(R.layout.splash);
        
        // get original activity parameters, to send to New Activity
        // in finishSplash()
        Intent intent = this.getIntent();
        originalExtras = intent.getExtras();
        originalAction = intent.getAction();
        originalCategories = intent.getCategories();
		
		// Created in onCreate on the main thread, so the task runs on the UI thread, may touch
		// views, and runs initModelData there too. The 1 ms delay lets onCreate return and the
		// layout appear first.
		final Handler delayHandler = new Handler();
		
		//Delayed startup code, also rerun by the retry button
		final Runnable delayTask = new Runnable() {
			
			@Override
			public void run() {
				
				MainApplication app = (MainApplication) getApplication();
				
				if (app != null) {
					
					if (UtilStatic.networkConnected(app)) {
						
						findViewById(R.id.loading).setVisibility(View.VISIBLE);
						findViewById(R.id.network_error).setVisibility(View.GONE);
				
						Log.v("SplashActivity.onCreate", "about to call initModelData");
						
						// Timing is only recorded when the application was not yet initialized, so
						// a relaunch with data already loaded logs no splashStartup event.
						boolean isInitializing = !app.isInitialized();
						
						if (isInitializing) {
							UsageStats.startTimingEvent("splashStartup");
						}
						
						app.initModelData();
						
						if (isInitializing) {
							UsageStats.logTimingEvent("splashStartup", "category", "loading", "action", "splash");
						}
						
						Log.v("SplashActivity.onCreate", "about to finish splash");
						finishSplash();
					}
					else {
						
						findViewById(R.id.loading).setVisibility(View.GONE);
						findViewById(R.id.network_error).setVisibility(View.VISIBLE);
					}
				}
			}
		};
		
		// Retry reposts the same task, which re-checks connectivity and toggles the loading and
		// error views again.
		findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delayHandler.postDelayed(delayTask, 1);
			}
		});
        
		delayHandler.postDelayed(delayTask, 1);
    }

	@Override
	protected void onResume() {
		super.onResume();
		setLowMemoryMode(MainApplication.isLowMemoryMode());
	}

	/**
	 * In low-memory mode the image is dropped and only a color background is shown. Otherwise the
	 * background is cleared and the image loaded. If decoding the image throws OutOfMemoryError,
	 * the application is switched to low-memory mode instead of crashing.
	 */
	private void setLowMemoryMode(boolean isLowMemory) {
		if (isLowMemory)
		{
			((ImageView)findViewById(R.id.splash_image)).setImageDrawable(null);
			((ImageView)findViewById(R.id.splash_image)).setBackgroundResource(R.color.splashBackground);
		}
		else
		{
			((ImageView)findViewById(R.id.splash_image)).setBackgroundDrawable(null);
			try {
				((ImageView)findViewById(R.id.splash_image)).setImageResource(R.drawable.splashimage);
			} catch (OutOfMemoryError e) {
				((MainApplication)getApplication()).setLowMemoryMode();
			}
		}
	}
	
	/**
	 * The splash finishes before starting the next activity. overridePendingTransition(0, 0) and
	 * FLAG_ACTIVITY_NO_ANIMATION suppress transition animations. REORDER_TO_FRONT brings an
	 * existing TabActivityV2 forward rather than stacking another. For example, a launcher intent
	 * with the MAIN action and LAUNCHER category reaches TabActivityV2 with that same action and
	 * category.
	 */
	private void finishSplash() {
		
		finish();
		overridePendingTransition(0, 0);

		Intent intent = new Intent(this, TabActivityV2.class);
		if (originalAction != null)
			intent.setAction(originalAction);
		if (originalCategories != null) {
			for (String i : originalCategories)
				intent.addCategory(i);
		}
		if (originalExtras != null)
			intent.putExtras(originalExtras);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
}
