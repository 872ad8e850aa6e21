/*
 * Shows the user's favorite songs and favorite shows in two tab-switched lists, but only when
 * premium access and stored account credentials exist; otherwise an upgrade pane or an account
 * pane is shown instead. onCreateView inflates the layout, wires the tab and pane clicks,
 * registers three broadcast receivers, asks WefunkFavoriteLists to update, and then builds both
 * adapters from the lists it already holds. When the update-complete broadcast arrives, both
 * adapters reload, the visible pane is recomputed and any pending favorite add is applied. Rows
 * whose Show data is not yet complete show "Loading . . ." and call requestUnfilledShow, whose
 * callback fills the visible rows of the current tab in place. currentPage and the pending
 * favorite survive through the saved-instance Bundle, and the receivers are unregistered in
 * onDestroyView.
 */
package com.pridevel.radioapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pridevel.radioapp.accesslevel.AccessManager;
import com.pridevel.radioapp.audioplayer.AudioService;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.UsageStats;
import com.pridevel.radioapp.global.UtilStatic;
import com.pridevel.radioapp.global.WefunkAccount;
import com.pridevel.radioapp.global.WefunkFavoriteLists;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.remoteproviders.WefunkFavoritesProvider;
import com.pridevel.radioapp.util.PlaylistItemListviewItemBuilder;
import com.pridevel.radioapp.util.ViewPageableFragment;

import java.util.ArrayList;

/**
 * fragmentView, checkActionBarPadding and onGainedVisibility are inherited from
 * ViewPageableFragment, so fragmentView must be assigned in onCreateView before any helper here
 * calls findViewById on it.
 */
public class FavoritesFragment extends ViewPageableFragment {

	/**
	 * These three receivers are created only in registerResponseReceivers and stay null until
	 * then, which is why unregisterResponseReceivers checks each one before unregistering it.
	 */
	private BroadcastReceiver wefunkFavoritesChangedBroadcastReceiver;
	private BroadcastReceiver premiumAccessChangedBroadcastReceiver;
	private BroadcastReceiver wefunkAccountChangedBroadcastReceiver;

	/**
	 * Selects the visible tab and also which adapter the requestUnfilledShow callback fills; it
	 * defaults to SONG and is saved under the "currentPage" key as its string form.
	 */
	private WefunkFavoritesProvider.FavoriteType currentPage = WefunkFavoritesProvider.FavoriteType.SONG;

	/**
	 * Shared favorites store taken from the Model; its update() results reach this fragment only
	 * through the update-complete broadcast handled in registerResponseReceivers.
	 */
	private WefunkFavoriteLists wefunkFavoriteLists;

	private ListView favoriteSongsListView;
	private ListView favoriteShowsListView;

	private FavoriteSongsListAdapter favoriteSongsListAdapter;
	private FavoriteShowsListAdapter favoriteShowsListAdapter;

	private Model model;

	/**
	 * A favorite to add once fresh lists have loaded; it counts only when both the item and the
	 * type are non-null (see hasPendingFavoriteItem), and checkPendingFavoriteAction clears both
	 * after applying it.
	 */
	private String pendingFavoriteItem = null;
	private WefunkFavoritesProvider.FavoriteType pendingFavoriteType = null;
	private final boolean pendingFavoriteValue = true;	// pending items always added, not removed

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("FavoritesFragment.onCreate", "onCreate");
		super.onCreate(savedInstanceState);
		
		// On first creation the bundle is null and the defaults stand; onCreateView reads the same
		// bundle again, so both calls restore the same values.
		handleSavedInstanceState(savedInstanceState);

		model = MainApplication.getModel();
		
		// onCreateView and both adapters read this field, so it must be set here before any view
		// is built.
		wefunkFavoriteLists = model.getWefunkFavoriteLists();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.v("FavoritesFragment.onCreateView", "onCreateView");

        fragmentView = inflater.inflate(R.layout.favorites, container, false);

        checkActionBarPadding(fragmentView, getArguments());
        
        // Restores currentPage again before refreshTabs so the saved tab is the one shown after
        // recreation.
        handleSavedInstanceState(savedInstanceState);
        
        // Safe to run before the list views exist, because refreshTabs touches only the tab
        // headers and their containers.
        refreshTabs();

		initializeInteractionHandlers();
		
		// Receivers are registered before update() so the completion broadcast has a listener.
		// Their onReceive runs on the main thread, so it cannot run before this method has
		// returned and the adapters below exist.
		registerResponseReceivers(getActivity());
				
		wefunkFavoriteLists.update();

		initializeSongsListview();
		initializeShowsListview();
	    
	    // Must come after both adapters are built, because the list branch of
	    // refreshListVisibility calls getCount on each of them.
	    refreshListVisibility();
        
        return fragmentView;
	}

	@Override
	public void onDestroyView() {
        super.onDestroyView();
		Log.v("FavoritesFragment.onDestroyView", "onDestroyView");
        // Pairs with the registration in onCreateView; both use the hosting Activity as the
        // Context.
        unregisterResponseReceivers(getActivity());
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		String currentPageString = currentPage.toString();
		
		Log.v("FavoritesFragment.onSaveInstanceState", "onSaveInstanceState, currentPage="+currentPageString);

		// handleSavedInstanceState reads this back with valueOf, so the string must be a valid
		// FavoriteType name.
		outState.putString("currentPage", currentPageString);
		
		// Pending keys are written only when both values are set; restoring is triggered by the
		// presence of the "pendingFavoriteItem" key.
		if (hasPendingFavoriteItem()) {
			outState.putString("pendingFavoriteItem", pendingFavoriteItem);
			outState.putString("pendingFavoriteType", pendingFavoriteType.toString());
		}
	}

	private void handleSavedInstanceState(Bundle savedInstanceState) {
		Log.v("FavoritesFragment.handleSavedInstanceState", "handleSavedInstanceState");

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("currentPage")) {
				String currentPageString = savedInstanceState.getString("currentPage");

				if (currentPageString != null) {
					// valueOf throws IllegalArgumentException for an unknown name, and nothing
					// here catches it.
					currentPage = WefunkFavoritesProvider.FavoriteType.valueOf(currentPageString);
					Log.v("FavoritesFragment.handleSavedInstanceState", "from savedInstanceState, currentPage=" + currentPage);
				}
			}
			
			if (savedInstanceState.containsKey("pendingFavoriteItem")) {
				// If "pendingFavoriteType" is missing, getString returns null,
				// setPendingFavoriteAction swallows the resulting NullPointerException and the
				// type stays null, so hasPendingFavoriteItem reports false.
				setPendingFavoriteAction(savedInstanceState.getString("pendingFavoriteType"), savedInstanceState.getString("pendingFavoriteItem"));
			}
		}
	}

	private boolean hasPendingFavoriteItem() {
		boolean hasPendingFavoriteItem = false;
		
		if ((pendingFavoriteItem != null) && (pendingFavoriteType != null)) {
			Log.v("FavoritesFragment.hasPendingFavoriteItem", "hasPendingFavoriteItem=true!");
			hasPendingFavoriteItem = true;
		}
		
		return hasPendingFavoriteItem;
	}

	private void initializeInteractionHandlers() {
        // Each tab click sets currentPage, toggles the containers in refreshTabs and invalidates
        // that tab's rows. The rows are then rebuilt through getView, which re-requests any shows
        // that are still missing.
        fragmentView.findViewById(R.id.display_songs).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
				currentPage = WefunkFavoritesProvider.FavoriteType.SONG;
				refreshTabs();
				favoriteSongsListView.invalidateViews();

            }
        });

        fragmentView.findViewById(R.id.display_shows).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				currentPage = WefunkFavoritesProvider.FavoriteType.SHOW;
				refreshTabs();
				favoriteShowsListView.invalidateViews();
            }
        });

        // tapping upgrade to premium pane...
        fragmentView.findViewById(R.id.upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// AccessManager decides what the upgrade flow opens; the premium-access broadcast
				// later refreshes the panes.
				AccessManager.openUpgradeAction(getActivity());
            }
        });

		// tapping configure account pane...
		fragmentView.findViewById(R.id.configure_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account screen is a separate activity; a change made there reaches this
				// fragment through the WEFUNK_ACCOUNT_CHANGED receiver.
				Intent intent = new Intent(getActivity(), AccountWefunkActivity.class);
				startActivity(intent);
			}
		});

		// tapping create account pane
		fragmentView.findViewById(R.id.create_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WefunkAccount.openCreateWefunkAccount(getActivity());
			}
		});
	}

	/**
	 * Chooses one of three exclusive panes, in priority order: no premium access shows the upgrade
	 * pane; premium without stored credentials shows the account pane; otherwise the lists are
	 * shown. The progress pane is hidden in every branch.
	 */
	private void refreshListVisibility() {
		if (AccessManager.hasAccess(AccessManager.Access.PREMIUM) == false) {
			// show upgrade to premium panel
			fragmentView.findViewById(R.id.favorites_noaccess).setVisibility(View.VISIBLE);
			fragmentView.findViewById(R.id.favorites_progress).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.favorites_lists).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.no_account).setVisibility(View.GONE);
		} else if (WefunkAccount.hasStoredCredentials(getActivity()) == false) {
			// show wefunk account fragment panel
			fragmentView.findViewById(R.id.no_account).setVisibility(View.VISIBLE);
			fragmentView.findViewById(R.id.favorites_noaccess).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.favorites_progress).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.favorites_lists).setVisibility(View.GONE);
		} else {
			// show the list panel
			View songsLayout = fragmentView.findViewById(R.id.favorite_songs_list);
			View songsNone = fragmentView.findViewById(R.id.favorite_songs_none);
			if (favoriteSongsListAdapter.getCount() > 0) {
				songsLayout.setVisibility(View.VISIBLE);
				songsNone.setVisibility(View.GONE);
			} else {
				songsLayout.setVisibility(View.GONE);
				songsNone.setVisibility(View.VISIBLE);
			}

			View showsLayout = fragmentView.findViewById(R.id.favorite_shows_list);
			View showsNone = fragmentView.findViewById(R.id.favorite_shows_none);
			if (favoriteShowsListAdapter.getCount() > 0) {
				showsLayout.setVisibility(View.VISIBLE);
				showsNone.setVisibility(View.GONE);
			} else {
				showsLayout.setVisibility(View.GONE);
				showsNone.setVisibility(View.VISIBLE);
			}

			fragmentView.findViewById(R.id.favorites_lists).setVisibility(View.VISIBLE);
			fragmentView.findViewById(R.id.favorites_progress).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.no_account).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.favorites_noaccess).setVisibility(View.GONE);
		}
	}
	
	private void initializeSongsListview() {
		Log.v("FavoritesFragment.initializeSongsListview", "Initializing songs listview");
        favoriteSongsListView = (ListView) fragmentView.findViewById(R.id.favorite_songs_list);
        
        // The null list is replaced right away by updateListData; getCount would throw if it were
        // called on the null list first.
        favoriteSongsListAdapter = new FavoriteSongsListAdapter(getActivity(), null);
        favoriteSongsListAdapter.updateListData();
        favoriteSongsListView.setAdapter(favoriteSongsListAdapter);
		
		favoriteSongsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Song rows hold plid strings. resolvePlid splits one into a showDate and an
                // index, getShow with 27 and no callback looks up the Show, and findItemByIx picks
                // the song; a null item makes the tap do nothing.
                String plid = (String) parent.getItemAtPosition(position);
                Model.PlaylistItemIdentifiers itemIds = model.resolvePlid(plid);
                Show show = model.getShow(itemIds.showDate, 27, null);
                PlaylistItem playlistItem = show.findItemByIx(itemIds.ix);
				
				if (playlistItem != null) {
					playPlaylistItem(playlistItem);
				}
			}
		});

        // A long press offers removal of the song. This handler does not reload the adapter
        // itself; the row disappears only once the favorites update-complete broadcast reloads the
        // lists.
        favoriteSongsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Declared final so the dialog's anonymous button listener can capture it.
                final String plix = (String) parent.getItemAtPosition(position);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                // Setting Dialog Title
                alertDialog.setTitle("Remove favorite");

                // Setting Dialog Message
                alertDialog.setMessage("Do you want to remove this favorite?");

                // Setting Positive "Remove" Button
                alertDialog.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // remove favorite
                        wefunkFavoriteLists.setFavorite(WefunkFavoritesProvider.FavoriteType.SONG, plix, false);
                    }
                });

                // Setting Negative "Cancel" Button
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Showing Alert Message
                alertDialog.show();

                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });


	}

	/**
	 * Opens TabActivityV2 on its player screen, reordering an existing instance to the front, and
	 * starts AudioService with the same showDate and "ms" offset, so playback begins at the song's
	 * position within its show. It then logs a playFavoriteSong usage event.
	 */
	private void playPlaylistItem(PlaylistItem playlistItem) {
		String showDate = playlistItem.getShowDate();
		Log.v("FavoritesFragment.onItemClick", "favorite songs onItemClick, showDate="+showDate);
		Intent intent = new Intent(getActivity().getApplicationContext(), TabActivityV2.class);						
		intent.setAction("com.pridevel.radioapp.SCREEN_PLAYER");
		intent.putExtra("showDate", showDate);
		intent.putExtra("ms", playlistItem.getMsPos());
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, 0);
		
		Intent serviceIntent = new Intent(getActivity().getApplicationContext(), AudioService.class);
		serviceIntent.putExtra("showDate", showDate);
		serviceIntent.putExtra("ms", playlistItem.getMsPos());
		getActivity().startService(serviceIntent);
		
		UsageStats.logEvent(UsageStats.EventType.EVENT,
				"category", "feature",
				"action", "playFavoriteSong");
	}

	private void initializeShowsListview() {
		Log.v("FavoritesFragment.initializeShowsListview", "Initializing shows listview");
        favoriteShowsListView = (ListView) fragmentView.findViewById(R.id.favorite_shows_list);

        favoriteShowsListAdapter = new FavoriteShowsListAdapter(getActivity(), null);
        favoriteShowsListAdapter.updateListData();
        favoriteShowsListView.setAdapter(favoriteShowsListAdapter);
		
		favoriteShowsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Show rows hold show-date strings, which are passed straight to the player.
                String showDate = (String) parent.getItemAtPosition(position);
				
				Log.v("FavoritesFragment.onItemClick", "favorite shows onItemClick, showDate="+showDate);

				if (showDate != null) {
					Intent intent = new Intent(getActivity().getApplicationContext(), TabActivityV2.class);						
					intent.setAction("com.pridevel.radioapp.SCREEN_PLAYER");
					intent.putExtra("showDate", showDate);
					// Shows start from offset 0 on the player screen; the service intent below
					// carries no "ms" extra, unlike the song path.
					intent.putExtra("ms", 0);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(intent, 0);
					
					Intent serviceIntent = new Intent(getActivity().getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("showDate", showDate);
					getActivity().startService(serviceIntent);
					
					UsageStats.logEvent(UsageStats.EventType.EVENT,
										"category", "feature",
										"action", "playFavoriteShow");
				}
			}
		});
        
        // A long press opens the show's playlist instead of playing it; FavoritesFragment.this is
        // needed because this code runs inside an anonymous listener.
        favoriteShowsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                String showDate = (String) parent.getItemAtPosition(position);
				Intent myIntent = new Intent(view.getContext(), PlaylistActivity.class);
				myIntent.putExtra("showDate", showDate);
				FavoritesFragment.this.startActivityForResult(myIntent, 0);

				return true;
			}
		});
	}
	
	/**
	 * Asks the Model for the show with 15 and a callback. When the Show arrives, only the adapter
	 * of the tab visible at that moment patches its on-screen rows; the other tab's rows are
	 * filled by its own getView when it is next shown.
	 */
	private void requestUnfilledShow(String showDate) {
			model.getShow(showDate, 15, new Model.ObjectCallback(getActivity()) {

			@Override
			public void send(Object object) {
				Log.v("FavoritesFragment.FavoriteSongsListAdapter.ShowDataCallback.send", "FavoritesFragment received notification of new Show data");
				Show show = (Show) object;
				
				// try to populate any favorites items from this show
				switch (currentPage) {
					case SHOW:
						favoriteShowsListAdapter.fillVisibleItemsMatchingShow(show, favoriteShowsListView);
						break;
					case SONG:
						favoriteSongsListAdapter.fillVisibleItemsMatchingShow(show, favoriteSongsListView);
						break;
				}
			}
		});
	}
	
	/**
	 * Song favorites adapter: its list holds plid strings from WefunkFavoriteLists.favoriteSongs,
	 * and rows are built and later patched by PlaylistItemListviewItemBuilder.
	 */
	class FavoriteSongsListAdapter extends BaseAdapter {
		
        private ArrayList<String> list;
		private final PlaylistItemListviewItemBuilder playlistItemListviewItemBuilder;
        
		public FavoriteSongsListAdapter(Activity activity, ArrayList<String> favorites) {	     
	        this.list = favorites;
	        playlistItemListviewItemBuilder =
					new PlaylistItemListviewItemBuilder(activity);
		}
		
		/**
		 * Only swaps the list reference; callers must then call notifyDataSetChanged, as the
		 * update-complete receiver does.
		 */
		public void updateListData() {
			list = wefunkFavoriteLists.favoriteSongs();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the plid string's hashCode, so equal strings share an id and different
			// strings can, rarely, collide.
			long id = list.get(position).hashCode();
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Model.PlaylistItemIdentifiers itemIds = null;
			PlaylistItem playlistItem = null;

			if (position < list.size()) {    			
				String plid = list.get(position);
				
				if (plid != null) {
					Log.v("FavoritesFragment.FavoriteSongsListAdapter.getView", "calling resolvePlid with plid="+plid);

					itemIds = model.resolvePlid(plid);

					// Lookup without a callback; a Show that lacks this index yields a null item
					// below and the placeholder path.
					Show show = model.getShow(itemIds.showDate, 27, null);

					playlistItem = show.findItemByIx(itemIds.ix);
				}
			}

			// Alternates row shading: position 0 is lighter, 1 darker, 2 lighter, and so on.
			boolean isLighterShade = (position % 2) == 0;
			
			View returnedView;
			// A song whose data is missing gets a "Loading . . ." row and a show request. Each
			// getView of such a row issues another request until the data arrives and
			// fillVisibleItemsMatchingShow replaces the row in place.
			if (playlistItem == null) {
				Log.v("SearchFragment.SearchResultsListAdapter.getView", "item not found, showDate="+itemIds.showDate);
				Log.v("SearchFragment.SearchResultsListAdapter.getView", "item not found, ix="+itemIds.ix);
				Log.v("SearchFragment.SearchResultsListAdapter.getView", "item not found, position="+position);
				requestUnfilledShow(itemIds.showDate);
				returnedView = playlistItemListviewItemBuilder.buildView(convertView, parent, "Loading . . .", null, isLighterShade);
			} else {
				returnedView = playlistItemListviewItemBuilder.buildView(convertView, parent, playlistItem, isLighterShade);
			}

			return returnedView;
		}

		/**
		 * Patches rows already on screen instead of rebuilding the whole list. It returns early
		 * when the show has no date, is incomplete, or no rows are visible, and updates only rows
		 * whose plid resolves to this show's date.
		 */
		private void fillVisibleItemsMatchingShow(Show show,
				ListView listView) {
			String showDate = show.getShowDate();

			if (showDate == null) {
				return;
			}
			
			if (show.isComplete() == false) {
				return;
			}
			
			ArrayList<Integer> visibleItemPositions = UtilStatic.itemIndexesInView(listView);

			if (visibleItemPositions.size() < 1) {
				return;
			}

			// getChildAt indexes visible children, not adapter positions, so the first visible
			// position is subtracted. For example, with positions 12 to 17 visible, position 14
			// maps to child 2.
			int visibleRangeBottom = visibleItemPositions.get(0);
			
			for (int position : visibleItemPositions) {
				String plid = list.get(position);
				Model.PlaylistItemIdentifiers itemIds = model.resolvePlid(plid);
				
				if (showDate.equals(itemIds.showDate)) {
					PlaylistItem playlistItem = show.findItemByIx(itemIds.ix);
					
					View itemView = listView.getChildAt(position - visibleRangeBottom);
					if (itemView != null) {
						if (playlistItem != null) {
							playlistItemListviewItemBuilder.populateView(itemView, playlistItem, false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Show favorites adapter: its list holds show-date strings from favoriteShowDates, and each
	 * row uses the two-line listview_item_show layout.
	 */
	class FavoriteShowsListAdapter extends BaseAdapter {
		private final Context context;
        private ArrayList<String> list;

        public FavoriteShowsListAdapter(Context context, ArrayList<String> agenda) {
        	this.context = context;        
            this.list = agenda;
		}
		
		public void updateListData() {
			list = wefunkFavoriteLists.favoriteShowDates();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			long id = list.get(position).hashCode();
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            
            // A recycled convertView is reused; only a fresh row is inflated.
            if (rowView == null) {
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            rowView = inflater.inflate(R.layout.listview_item_show, parent, false);
            } 

			boolean isLighterShade = (position % 2) == 0;
			// Even positions get background a and odd positions background b, matching the songs
			// tab shading.
			int backgroundResourceId = isLighterShade ? R.drawable.list_selector_background_a : R.drawable.list_selector_background_b;
			rowView.setBackgroundResource(backgroundResourceId);

            Show show = null;
            String showDate = null;
			if (position < list.size()) {
				showDate = list.get(position);
				show = model.getShow(showDate, 27, null);
			}

			// Only a complete Show is rendered; a missing or incomplete one gets a placeholder
			// with an empty first line and triggers requestUnfilledShow.
			if ((show != null) && show.isComplete()) {
				fillItemView(rowView, show);
			} else {

				TextView firstLineTextView = (TextView) rowView.findViewById(android.R.id.text1);
				TextView secondLineTextView = (TextView) rowView.findViewById(android.R.id.text2);
	        	secondLineTextView.setText("Loading . . .");
	        	firstLineTextView.setText("");
	        	
	        	requestUnfilledShow(showDate);
			}

			return rowView; 
		}

		/**
		 * Writes "Show " plus the show number on the first line and the description on the second;
		 * show number 5 gives "Show 5".
		 */
		private void fillItemView(View itemView, Show show) {
			TextView firstLineTextView = (TextView) itemView.findViewById(android.R.id.text1);
			TextView secondLineTextView = (TextView) itemView.findViewById(android.R.id.text2);

			firstLineTextView.setText("Show " + show.getShowNum());
			secondLineTextView.setText(show.getDescription());
		}

		/**
		 * Same in-place patching as the songs adapter, but it matches the stored date strings
		 * directly instead of resolving plids; the first visible position is again the offset into
		 * getChildAt.
		 */
		private void fillVisibleItemsMatchingShow(Show show,
				ListView listView) {
			String showDate = show.getShowDate();

			if (showDate == null) return;
			if (show.isComplete() == false) return;
			
			ArrayList<Integer> visibleItemPositions = UtilStatic.itemIndexesInView(listView);

			if (visibleItemPositions.size() < 1) return;

			int visibleRangeBottom = visibleItemPositions.get(0);
			
			for (int position : visibleItemPositions) {
				String listShowDate = list.get(position);

				if (showDate.equals(listShowDate)) {
					View itemView = listView.getChildAt(position - visibleRangeBottom);
					if (itemView != null) {
						fillItemView(itemView, show);
					}
				}
			}
		}
	}
	
	/**
	 * Registers three receivers on the given Context. The two CONFIGURATION_CHANGED filters differ
	 * only by category, and an intent matches a filter only when every category it carries is in
	 * that filter, so the sender's category picks the receiver.
	 */
	public void registerResponseReceivers(Context context) {
		IntentFilter filter;
		
		filter = new IntentFilter("com.pridevel.radioapp.WEFUNK_FAVORITES_UPDATE_COMPLETE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The order matters: reload both lists, notify the adapters, redraw the songs rows when
		// that tab is shown, recompute panes from the new counts, and only then apply the pending
		// favorite.
		wefunkFavoritesChangedBroadcastReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	favoriteShowsListAdapter.updateListData();
	        	favoriteShowsListAdapter.notifyDataSetChanged();
	        	
	        	favoriteSongsListAdapter.updateListData();
	        	favoriteSongsListAdapter.notifyDataSetChanged();
	        	
				if (currentPage == WefunkFavoritesProvider.FavoriteType.SONG) {
					favoriteSongsListView.invalidateViews();
				}
				
				refreshListVisibility();

				// checkPendingFavoriteAction calls update() again, which brings another broadcast;
				// the pending fields are already cleared by then, so the second pass does not
				// repeat the add.
				checkPendingFavoriteAction();
				
				Log.v("FavoritesFragment.registerResponseReceivers(...).new BroadcastReceiver() {...}.onReceive", "WefunkFavoriteLists.UPDATE_COMPLETE_ACTION");
	        }
		};
		context.registerReceiver(wefunkFavoritesChangedBroadcastReceiver, filter);

		filter = new IntentFilter("com.pridevel.radioapp.CONFIGURATION_CHANGED");
		filter.addCategory("AccessManager_PremiumAccessChanged");
	    premiumAccessChangedBroadcastReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
				Log.v("FavoritesFragment.registerResponseReceivers(...).new BroadcastReceiver() {...}.onReceive", "PREMIUM_ACCESS_CHANGED_ACTION, refreshing visibilities");
	            refreshListVisibility();
	        }
	    };
	    context.registerReceiver(premiumAccessChangedBroadcastReceiver, filter);

		filter = new IntentFilter("com.pridevel.radioapp.CONFIGURATION_CHANGED");
		filter.addCategory("WEFUNK_ACCOUNT_CHANGED");
		wefunkAccountChangedBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v("FavoritesFragment.registerResponseReceivers(...).new BroadcastReceiver() {...}.onReceive", "Received WEFUNK_ACCOUNT_CHANGED_CATEGORY");
				refreshListVisibility();
			}
		};
		context.registerReceiver(wefunkAccountChangedBroadcastReceiver, filter);
	}

	/**
	 * Applies the pending add at most once: setFavorite with the fixed true value, clear both
	 * fields, then update() so the lists reload with the new favorite.
	 */
	protected void checkPendingFavoriteAction() {
		Log.v("FavoritesFragment.checkPendingFavoriteAction", "checkPendingFavoriteAction");
		Log.v("FavoritesFragment.checkPendingFavoriteAction", "pendingFavoriteType="+pendingFavoriteType);
		Log.v("FavoritesFragment.checkPendingFavoriteAction", "pendingFavoriteItem="+pendingFavoriteItem);

		if (hasPendingFavoriteItem()) {
			Log.v("FavoritesFragment.checkPendingFavoriteAction", "Calling setFavorite for pending item");
			wefunkFavoriteLists.setFavorite(pendingFavoriteType, pendingFavoriteItem, pendingFavoriteValue);

			pendingFavoriteItem = null;
			pendingFavoriteType = null;

			wefunkFavoriteLists.update();
		}
	}

	/**
	 * Only receivers that were created are unregistered, so this holds if registration never ran.
	 */
	public void unregisterResponseReceivers(Context context) {
		if (wefunkFavoritesChangedBroadcastReceiver != null) {
			context.unregisterReceiver(wefunkFavoritesChangedBroadcastReceiver);
		}
			
		if (premiumAccessChangedBroadcastReceiver != null) {
			context.unregisterReceiver(premiumAccessChangedBroadcastReceiver);
		}

		if (wefunkAccountChangedBroadcastReceiver != null) {
			context.unregisterReceiver(wefunkAccountChangedBroadcastReceiver);
		}
	}

	/**
	 * Re-checks premium access and account credentials each time the page becomes visible, since
	 * either can change while it is hidden.
	 */
	@Override
	public void onGainedVisibility() {
		super.onGainedVisibility();
		refreshListVisibility();
	}

	/**
	 * Marks the current tab header as selected and shows only that tab's container; it reads
	 * nothing from the adapters.
	 */
	private void refreshTabs() {
		Log.v("FavoritesFragment.refreshTabs", "refreshTabs, currentPage="+currentPage);

		LinearLayout displayShowsLayout = (LinearLayout) fragmentView.findViewById(R.id.display_shows);
		LinearLayout displaySongsLayout = (LinearLayout) fragmentView.findViewById(R.id.display_songs);
		displayShowsLayout.setSelected(currentPage == WefunkFavoritesProvider.FavoriteType.SHOW);
		displaySongsLayout.setSelected(currentPage == WefunkFavoritesProvider.FavoriteType.SONG);

		fragmentView.findViewById(R.id.favorite_songs).setVisibility(currentPage == WefunkFavoritesProvider.FavoriteType.SONG ? View.VISIBLE : View.GONE);
		fragmentView.findViewById(R.id.favorite_shows).setVisibility(currentPage == WefunkFavoritesProvider.FavoriteType.SHOW ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Public entry for queuing a favorite add, such as ("SONG", plid). A null or unknown type
	 * string is swallowed and leaves the previous pendingFavoriteType in place, while the item is
	 * stored in every case.
	 */
	public void setPendingFavoriteAction(String favoriteType, String favoriteItem) {
		Log.v("FavoritesFragment.setPendingFavoriteAction", "setPendingFavoriteAction, item="+favoriteItem);
		Log.v("FavoritesFragment.setPendingFavoriteAction", "setPendingFavoriteAction, type="+favoriteType);

		try {
			pendingFavoriteType = WefunkFavoritesProvider.FavoriteType.valueOf(favoriteType);
		} catch (IllegalArgumentException e) {
		} catch (NullPointerException e) {
		}
		
		pendingFavoriteItem = favoriteItem;
	}

	@Override
	public Integer getIconResourceId() {
		// Icon shown for this page by the pager.
		return R.drawable.ic_ab_star_on_fullopacity;
	}
}
