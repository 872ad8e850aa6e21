/*
 * Fragment page listing archived shows below a live-radio item. onCreateView inflates the layout,
 * puts placeholder text on the radio line, creates a StreamTimer whose callback fills that line
 * with the current song and show, registers two broadcast receivers and binds a ShowListAdapter
 * over the model's ShowsList, capped by maxNumShows. The timer runs from onStart to onStop, and
 * the receivers are registered in onCreateView and removed in onDestroyView. A click on a show or
 * on the radio item starts AudioService and opens the player screen, while a long click opens the
 * playlist. highlightShowDate survives recreation through the saved state and is scrolled to
 * whenever the page may become visible.
 */
package com.pridevel.radioapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridevel.radioapp.accesslevel.AccessManager;
import com.pridevel.radioapp.audioplayer.AudioService;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.ShowsList;
import com.pridevel.radioapp.global.StreamTimer;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.objects.Stream;
import com.pridevel.radioapp.util.ViewPageableFragment;

import java.util.ArrayList;

public class BrowseFragment extends ViewPageableFragment {

	private ShowsList showsList;
	private ShowListAdapter showListAdapter;
	/**
	 * Created in onCreateView; onStart and onStop use it, so they rely on the view having been
	 * created first.
	 */
	private StreamTimer streamTimer;

	/**
	 * Kept so unregisterResponseReceivers can remove these same instances; null until
	 * registerResponseReceivers runs.
	 */
	private BroadcastReceiver showsListBroadcastReceiver;
	private BroadcastReceiver premiumAccessChangedBroadcastReceiver;

	/**
	 * Date of the show to select and scroll to, or null for none.
	 */
	private String highlightShowDate;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v("BrowseFragment.onCreateView", "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		fragmentView = inflater.inflate(R.layout.browse, container, false);
		checkActionBarPadding(fragmentView, getArguments());
		final Activity activity = getActivity();

		// Needs fragmentView, so it runs after inflation; the radio line reads "Loading" until the
		// timer's callback finds a retrieved show.
		initializeRadioInfo();
		streamTimer = new StreamTimer(activity, new UpdateRadioPlaylistItemCallback());

		// Registered on the activity, so onDestroyView must unregister them with that same
		// activity.
		registerResponseReceivers(activity);

		showsList = MainApplication.getModel().getShowsList();
		showsList.ping();

		// Without saved state the field keeps its current value; with saved state but no key it is
		// reset to null.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("highlightShowDate")) {
				highlightShowDate = savedInstanceState.getString("highlightShowDate");
			} else {
				highlightShowDate = null;
			}
		}

		// Must run after showsList is assigned, since both the adapter and the choice between
		// progress view and list read it.
		initializeListView();
		initializeRadioItem();

		return fragmentView;

	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Uses getActivity() because the receivers were registered on the activity in
		// onCreateView.
		unregisterResponseReceivers(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		streamTimer.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		streamTimer.cancel();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v("BrowseFragment.onSaveInstanceState", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putString("highlightShowDate", highlightShowDate);
	}


	private void initializeRadioItem() {

		fragmentView.findViewById(R.id.radioItem).setOnClickListener(
				new View.OnClickListener() { 
					public void onClick(View view) { 
						Log.v("BrowseActivity.onItemClick", "starting AudioService");
						// Here the radio extra is an int, while the player intent built in
						// showPlayerView carries it as a boolean.
						Intent intent = new Intent(getActivity().getApplicationContext(), AudioService.class);
						intent.putExtra("radio", 1);
						getActivity().startService(intent);
						showPlayerView(true, null);
					}
				}
				);

	}


	/**
	 * Opens the player tab for live radio (showDate null) or for one show, with ms 0;
	 * REORDER_TO_FRONT brings an existing instance of that activity forward instead of starting
	 * another.
	 */
	private void showPlayerView(boolean radio, String showDate) {
		Intent intent = new Intent(getActivity().getApplicationContext(), TabActivityV2.class);
		intent.setAction("com.pridevel.radioapp.SCREEN_PLAYER");
		intent.putExtra("showDate", showDate);
		intent.putExtra("ms", 0);
		intent.putExtra("radio", radio);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, 0);
	}


	private void initializeListView() {
		final Activity activityContext = this.getActivity();

		final ListView showListView = (ListView) fragmentView.findViewById(R.id.browselist);

		final int numShowsInList = showsList.showDates().size();

		Log.v("BrowseFragment.initializeListView", "Creating ShowListAdaptor while showsList num=" + numShowsInList);

		// More than one date counts as loaded; with 0 or 1 dates the progress view stays until the
		// SHOWSLIST_UPDATED broadcast swaps it for the list.
		if (numShowsInList > 1) {
			fragmentView.findViewById(R.id.listview_progress).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.browselist).setVisibility(View.VISIBLE);

		} else {
			fragmentView.findViewById(R.id.listview_progress).setVisibility(View.VISIBLE);
			fragmentView.findViewById(R.id.browselist).setVisibility(View.GONE);

		}

		showListAdapter = new ShowListAdapter(activityContext, showsList, maxNumShows(activityContext));

		showListView.setAdapter(showListAdapter);

		showListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  // normal item click is for play, long click is for playlist
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String showDate = (String) parent.getItemAtPosition(position);
				// An item equal to the marker "*UPGRADE" opens the upgrade dialog instead of
				// starting playback.
				if ("*UPGRADE".equals(showDate)) {
					AccessManager.showUpgradeDialog(activityContext, "Accessing the full show archive");
				} else {
					Log.v("BrowseActivity.onItemClick", "starting AudioService");
					Intent intent = new Intent(getActivity().getApplicationContext(), AudioService.class);
					intent.putExtra("showDate", showDate);
					getActivity().startService(intent);
					showPlayerView(false, showDate);
				}
			}
		});

		showListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  // normal item click is for play, long click is for playlist
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				String showDate = (String) parent.getItemAtPosition(position);
				if (!"*UPGRADE".equals(showDate)) {
					Intent myIntent = new Intent(view.getContext(), PlaylistActivity.class);
					myIntent.putExtra("showDate", showDate);
					startActivityForResult(myIntent, 0);
				}
				// Returning true consumes every long click, the marker's included, even though the
				// marker does nothing.
				return true;
			}
		});

	}


	/**
	 * Static so the premium-change receiver can recompute the cap from its own context.
	 */
	public static int maxNumShows(Context context) {
		// Premium gets UNLIMITED_SHOWS, in effect no limit. Other users get the limit from the
		// integer resource.
		return AccessManager.hasAccess(AccessManager.Access.PREMIUM) ? ShowListAdapter.UNLIMITED_SHOWS : context.getResources().getInteger(R.integer.max_number_shows_nonpremium);
	}


	private void initializeRadioInfo() {
		// text1 holds the song line and text2 the show line of the radio item.
		TextView lineMetaTextView = (TextView) fragmentView.findViewById(R.id.radioItem).findViewById(android.R.id.text1);
		TextView lineShowTextView = (TextView) fragmentView.findViewById(R.id.radioItem).findViewById(android.R.id.text2);
		lineMetaTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		lineMetaTextView.setText("Loading");
		lineShowTextView.setText("");
	}


	/**
	 * Receives playlist updates from the StreamTimer. View work is posted with runOnUiThread and
	 * skipped once getActivity() is null. fragmentView and the radio item are checked again inside
	 * the runnable because it runs later.
	 */
	private class UpdateRadioPlaylistItemCallback implements Model.StreamPlaylistItemCallback {

		public void send(final PlaylistItem playlistItem, final Stream stream) {
			final String songText = playlistItem.getItemText();
			final Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (fragmentView != null) {
							final View radioItem = fragmentView.findViewById(R.id.radioItem);
							if (radioItem != null) {
								final TextView lineMetaTextView = (TextView) radioItem.findViewById(android.R.id.text1);
								final TextView lineShowTextView = (TextView) radioItem.findViewById(android.R.id.text2);
								radioItem.setBackgroundResource(R.drawable.list_selector_background_a);
								lineMetaTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
								final Show currentShow = stream.getCurrentShow();
								// Until the current show is retrieved, only the background and
								// text size change. Example: show number 123 gives "Show 123 : "
								// followed by its formatted date.
								if (currentShow != null && currentShow.isRetrieved()) {
									lineShowTextView.setText(String.format("Show %d : %s", currentShow.getShowNum(), currentShow.getShowDateFormatted()));
									lineMetaTextView.setText(songText);
								}
							}
						}
					}
				});
			}
		}

		public Integer getRepeatDelayForError() {
			return null;
		}

	}




	/**
	 * Requires onCreateView to have run, since it reads showListAdapter and fragmentView. The date
	 * is stored even when the adapter lacks it, so a later scroll can still find it.
	 */
	public void setHighlightedShow(String showDate) {

		Log.v("BrowseFragment.setHighlightedShow", "showDate=" + showDate);
		highlightShowDate = showDate;
		int i = showListAdapter.getShowDates().indexOf(showDate);
		if (i >= 0) {
			final ListView showListView = (ListView) fragmentView.findViewById(R.id.browselist);
			showListView.setItemChecked(i, true);
		}
	}


	public void registerResponseReceivers(final Context context) {

		// Receivers are built fresh on each call and capture showListAdapter and fragmentView, so
		// broadcasts assume the view exists.
		final IntentFilter showsListIntentFilter = new IntentFilter("com.pridevel.radioapp.SHOWSLIST_UPDATED");
		showsListIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		showsListBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v("BrowseFragment.registerResponseReceivers(...).new BroadcastReceiver() {...}.onReceive", "onReceive()");
				// Rebuilds the adapter's data from the model and always swaps the progress view
				// for the list, however many dates arrived.
				showListAdapter.updateShowData();
				showListAdapter.notifyDataSetChanged();
				fragmentView.findViewById(R.id.listview_progress).setVisibility(View.GONE);
				fragmentView.findViewById(R.id.browselist).setVisibility(View.VISIBLE);
				Log.v("BrowseFragment.registerResponseReceiver(...).new BroadcastReceiver() {...}.onReceive", "Now we see showdates num=" + showListAdapter.getCount());
			}

		};
		context.registerReceiver(showsListBroadcastReceiver, showsListIntentFilter);


		final IntentFilter premiumAccessChangedIntentFilter = new IntentFilter("com.pridevel.radioapp.CONFIGURATION_CHANGED");
		premiumAccessChangedIntentFilter.addCategory("AccessManager_PremiumAccessChanged");
		// Recomputes the cap when premium access changes, so the list grows or shrinks without a
		// new adapter.
		premiumAccessChangedBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final int max = BrowseFragment.maxNumShows(context);
				showListAdapter.setMaxNumShows(max);
				showListAdapter.notifyDataSetChanged();
				Log.v("BrowseFragment.registerResponseReceivers(...).new BroadcastReceiver() {...}.onReceive", "PREMIUM_ACCESS_CHANGED_ACTION, setting maxNumShows=" + max);
			}

		};
		context.registerReceiver(premiumAccessChangedBroadcastReceiver, premiumAccessChangedIntentFilter);

	}


	public void unregisterResponseReceivers(final Context context) {
		// The null checks cover receivers that were never registered; the fields are not reset
		// after unregistering.
		if (showsListBroadcastReceiver != null) {
			context.unregisterReceiver(showsListBroadcastReceiver);
		}

		if (premiumAccessChangedBroadcastReceiver != null) {
			context.unregisterReceiver(premiumAccessChangedBroadcastReceiver);
		}

	}


	@Override
	public void onGainedVisibility() {
		super.onGainedVisibility();
		if (showsList != null) {
			showsList.ping();
		}
		scrollToHighlightedShowDate();
	}

	@Override
	public void onMightGainVisibility() {
		super.onMightGainVisibility();
		if (showsList != null) {
			showsList.ping();
		}
		scrollToHighlightedShowDate();
	}


	@Override
	public Integer getIconResourceId() {
		return R.drawable.ic_ab_browse_fullopacity;
	}


	private void scrollToHighlightedShowDate() {
		Log.v("BrowseFragment.scrollToHighlightedShowDate", "scrollToHighlightedShowDate");
		// Does nothing without a highlighted date, an adapter, or a match among the adapter's
		// dates.
		if (highlightShowDate != null && showListAdapter != null) {
			ArrayList<String> showDates = showListAdapter.getShowDates();
			if (showDates != null && showDates.size() >= 1) {
				int highlightItemPosition = showDates.indexOf(highlightShowDate);
				if (highlightItemPosition >= 0) {
					scrollToItemPosition(highlightItemPosition);
				}
			}
		}
	}


	private void scrollToItemPosition(Integer position) {
		Log.v("BrowseFragment.scrollToItemPosition", "position=" + position);
		// A null or negative position means there is nothing to scroll to.
		if (position == null || position < 0) {
			// we don't need to scroll at all
		} else {
			final ListView listView = (ListView) fragmentView.findViewById(R.id.browselist);
			// The height is 0 before layout, and then no scroll happens; otherwise the item is
			// placed a quarter of the way down, so in an 800-pixel list it sits 200 pixels from
			// the top.
			int h = listView.getHeight();
			if (h >= 1) {
				listView.setSelectionFromTop(position, (int) (h * .25f));
			}
		}
	}


}
