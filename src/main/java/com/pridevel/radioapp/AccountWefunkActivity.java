/*
 * Shows and edits the saved account login for premium users. onCreate loads the shared
 * preferences. initializeContent then switches the layout between a signed-in frame that shows the
 * saved username and a sign-in form, and initializeInteractionHandlers wires the controls.
 * Submitting the form, by button or by Enter in the password field, checks that both fields are
 * non-empty, shows a progress view and passes the credentials to WefunkLoginProvider. Its callback
 * then saves or clears the credentials through WefunkAccount and either closes the activity or
 * shows the returned message. Every handler reaches the activity through a weak reference and
 * skips its work when the reference has been cleared.
 */
package com.pridevel.radioapp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.pridevel.radioapp.accesslevel.AccessManager;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.UsageStats;
import com.pridevel.radioapp.global.WefunkAccount;
import com.pridevel.radioapp.global.remoteproviders.WefunkLoginProvider;

import java.lang.ref.WeakReference;

public class AccountWefunkActivity extends PseudoPreferenceActivity {

	/**
	 * Held weakly so the anonymous listeners and the asynchronous login callback can check whether
	 * the activity still exists before acting on it; set in onCreate before any handler is
	 * installed.
	 */
	private WeakReference<Activity> activityReference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without premium access finish() is called, but onCreate does not return here, so the
		// layout and handlers below are still set up.
		if (! AccessManager.hasAccess(AccessManager.Access.PREMIUM)) {
			finish();
		}

		setContentView(R.layout.account_pridevel);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// prefs must be loaded before initializeContent, which reads the saved username and the
		// checkbox values from it.
		prefs = getSharedPreferences(Constants.MAIN_PREFS_NAME, Activity.MODE_PRIVATE);
		activityReference = new WeakReference<Activity>(this);
		initializeContent();
		initializeInteractionHandlers();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so coming back to this screen logs another view.
		UsageStats.logView("/preferences/wefunk_account");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        // The up arrow enabled in onCreate just closes this screen.
	        case android.R.id.home:
				finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
		}
	}






	/**
	 * Initialize view to correspond to current preferences.
	 */
	private void initializeContent() {

		// Hidden on every refresh, so a pending login's progress view disappears when the view is
		// rebuilt after signing in or out.
		findViewById(R.id.account_progress).setVisibility(View.GONE);

		String loginName = prefs.getString("wefunk_username", "");
		// A non-empty saved username means signed in; a missing key yields the default "" and
		// shows the form with only the normal prompt visible.
		if (loginName.length() > 0) {
			findViewById(R.id.frame_login_inactive).setVisibility(View.GONE);
			findViewById(R.id.frame_login_active).setVisibility(View.VISIBLE);
			TextView textView;
			textView = (TextView) findViewById(R.id.account_username_active);
			textView.setText(loginName);
			setPreferencesEnabled(true);
		} else {
			findViewById(R.id.prompt_normal).setVisibility(View.VISIBLE);
			findViewById(R.id.prompt_empty).setVisibility(View.GONE);
			findViewById(R.id.prompt_failed).setVisibility(View.GONE);
			findViewById(R.id.frame_login_active).setVisibility(View.GONE);
			findViewById(R.id.frame_login_inactive).setVisibility(View.VISIBLE);
			setPreferencesEnabled(false);
		}

		// Each key names both a boolean preference and a view id; getIdentifier returns 0 when no
		// view id of that name exists, and such keys are skipped. An unset preference shows as
		// checked.
		String[] settings = new String[] {
				"wefunk_favorites",
		};
		for (String key : settings) {
			int resId = getResources().getIdentifier(key, "id", Constants.PACKAGE_NAME);
			if (resId != 0) {
				CheckBox checkBox = (CheckBox) findViewById(resId);
				boolean isChecked = prefs.getBoolean(key, true);
				checkBox.setChecked(isChecked);
			}
		}

	}

	/**
	 * Initialize interaction handlers.
	 */
	private void initializeInteractionHandlers() {

		// The whole row acts as the checkbox, but only while the inherited clickable flag is true;
		// the new state is stored through WefunkAccount only if the activity still exists.
		findViewById(R.id.wefunk_favorites_frame).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (clickable) {
					CheckBox checkBox = (CheckBox) findViewById(R.id.wefunk_favorites);
					boolean newChecked;
					if (checkBox.isChecked()) {
						newChecked = false;
					} else {
						newChecked = true;
					}
					checkBox.setChecked(newChecked);
					Activity activity = activityReference.get();
					if (activity != null) {
						WefunkAccount.setFavoritesLinked(activity, newChecked);
					}
				}
			}
		});

		// Shared by the sign-in button and the password field's Enter key. If either field is
		// empty, only the empty-field prompt shows and no request is made.
		final View.OnClickListener formOnClickListener = new View.OnClickListener() {
			public void onClick(final View view) {
				TextView t = (TextView) findViewById(R.id.account_username);
				final String username = t.getText().toString();
				t = (TextView) findViewById(R.id.account_password);
				final String password = t.getText().toString();
				if (username.length() < 1 || password.length() < 1) {
					findViewById(R.id.prompt_empty).setVisibility(View.VISIBLE);
					findViewById(R.id.prompt_normal).setVisibility(View.GONE);
					findViewById(R.id.prompt_failed).setVisibility(View.GONE);
				} else {
					findViewById(R.id.account_progress).setVisibility(View.VISIBLE);
					final Activity activity = activityReference.get();
					if (activity != null) {
						// The callback gets a Handler created here on the UI thread, where onClick
						// runs. On success it saves username, password and token, refreshes the
						// view, shows a short toast and closes the activity. On failure it clears
						// stored credentials, hides the progress view and shows the response
						// message as a long toast.
						WefunkLoginProvider.request(activity, username, password, new Model.ObjectCallback(new Handler()) {
							public void send(Object o) {
								WefunkLoginProvider.LoginResponse response = (WefunkLoginProvider.LoginResponse) o;
								final Activity activity = activityReference.get();
								if (activity != null) {
									if (response.success) {
										WefunkAccount.setCredentials(activity, username, password, response.accessToken);
										initializeContent();
										String text = "Login complete";
										Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
										toast.show();
										activity.finish();
									} else {
										WefunkAccount.clearCredentials(activity);
										findViewById(R.id.account_progress).setVisibility(View.GONE);
										String text;
										text = response.message;
										Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
										toast.show();
									}
								}
							}
							public Integer getRepeatDelayForError() {
								return null;
							}
						});
						// The keyboard is hidden as soon as the request is sent, not when the
						// response arrives.
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(findViewById(R.id.frame_login_inactive).getWindowToken(), 0);
					}
				}
			}
		};

		findViewById(R.id.sign_in).setOnClickListener(formOnClickListener);

		// Enter in the password field submits once, on key down, like the sign-in button, and
		// consumes both the down and the up event.
		findViewById(R.id.account_password).setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) formOnClickListener.onClick(view);
					result = true;
				}
				return result;
			}
		});

		// Signing out clears the stored credentials and the password field, then rebuilds the view
		// from preferences.
		findViewById(R.id.clear_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Activity activity = activityReference.get();
				if (activity != null) {
					WefunkAccount.clearCredentials(activity);
					((TextView) findViewById(R.id.account_password)).setText("");
					initializeContent();
				}
			}
		});

		// Opens account creation through WefunkAccount; the form itself is left unchanged.
		findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Activity activity = activityReference.get();
				if (activity != null) {
					WefunkAccount.openCreateWefunkAccount(activity);
				}
			}
		});

	}

}
