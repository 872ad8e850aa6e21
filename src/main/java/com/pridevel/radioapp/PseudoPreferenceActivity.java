/*
 * Base for settings-style screens that enable or disable a whole block of views under
 * R.id.preferences. Views are found by numbered tags, and each kind is restyled or enabled.
 */
package com.pridevel.radioapp;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

abstract class PseudoPreferenceActivity extends UsageTrackedActivity {

    SharedPreferences prefs;
	
	/**
	 * Records the last state passed to setPreferencesEnabled.
	 */
	boolean clickable = false;
		
	/**
	 * Each tag scan starts at 1 and stops at the first missing number, so tags must be
	 * consecutive; any view after a gap is never touched.
	 */
	protected void setPreferencesEnabled(boolean enabled) {
		int disabledColor = 0xFF888888; // gray
		View preferencesView = findViewById(R.id.preferences);
		
		clickable = enabled;

		int textColorMajor = enabled ? getResources().getColor(android.R.color.primary_text_dark) : disabledColor;
		int textColorMinor = enabled ? getResources().getColor(android.R.color.secondary_text_dark) : disabledColor;
		
		// Odd-numbered tags get the major color, even-numbered ones the minor color
		for (int i = 1; ; i++) {
			TextView v = (TextView)preferencesView.findViewWithTag("dimmable_" + i);
			if (v == null) {
				break;
			}

			// dimmable_1 gets the major color, dimmable_2 the minor one, dimmable_3 the major
			// again.
			v.setTextColor(i % 2 > 0 ? textColorMajor : textColorMinor);
		}
		
		// 10 dp in pixels; at density 2.0 this is 20 px.
		final int padding = Math.round(10*getResources().getDisplayMetrics().density);
		
		for (int i = 1; ; i++) {
			View v = preferencesView.findViewWithTag("disableable_" + i);
			if (v == null) {
				break;
			}

			if (enabled) {
				v.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background));

				// Padding is set again after the background because setting a background drawable
				// can change a view's padding.
				v.setPadding(padding, padding, padding, padding);
				
				
			} else {
				// When disabled, the row loses its selector feedback, but its padding is left as
				// it is.
				v.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
		for (int i = 1; ; i++) {
			View v = preferencesView.findViewWithTag("checkbox_" + i);
			if (v == null) {
				break;
			}

			v.setEnabled(enabled);
		}
	}
}
