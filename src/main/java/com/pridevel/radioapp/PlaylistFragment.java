/*
 * Shows the playlist of one show, selected by its date, and lets the user play from any track,
 * mark the show as a favorite or, with developer access, download it. setShow stores the date and
 * highlight ix, asks the model for the show asynchronously, and on the UI thread fills in the
 * title, the list and the favorite star. The star is set from three sources: a local lookup on
 * resume and on visibility, a remote-polling lookup after each load, and a broadcast when a
 * favorites update completes. The date and ix survive recreation through the saved state. The
 * broadcast receiver is registered in onCreateView and unregistered in onDestroyView.
 */
package com.pridevel.radioapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridevel.radioapp.accesslevel.AccessManager;
import com.pridevel.radioapp.audioplayer.AudioService;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.UtilStatic;
import com.pridevel.radioapp.global.WefunkAccount;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.remoteproviders.WefunkFavoritesProvider;
import com.pridevel.radioapp.util.ViewPageableFragment;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class PlaylistFragment extends ViewPageableFragment {

	private PlaylistListAdapter playlistListAdapter;
	
	/**
	 * Ix of the playlist item to highlight, or null for none; it is saved and restored with
	 * showDate.
	 */
	private String highlightItemIx = null;
	/**
	 * Row position of the highlighted item, worked out in initializeListView; it stays null until
	 * a show loads or when there is no highlight, and it can be -1, which scrollToItemPosition
	 * ignores.
	 */
	private Integer highlightItemPosition = null;
	
    /**
     * "Show N" after a show loads, null before; getDetails returns it.
     */
    String playlistTitle;

	/**
	 * Key for every model and favorites lookup; it stays null until setShow runs or a saved state
	 * supplies it.
	 */
	String showDate;

	private BroadcastReceiver wefunkFavoritesChangedBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v("PlaylistFragment.onCreateView", "PlaylistFragment.onCreateView");

		super.onCreateView(inflater, container, savedInstanceState);

		// fragmentView must be set before setShow and the handlers run, because getView falls back
		// to it while super.getView() is still null.
		fragmentView = inflater.inflate(R.layout.playlist, container, false);


		checkActionBarPadding(fragmentView, getArguments());

        // The highlight ix is restored only when a non-null date is restored with it; otherwise
        // the field keeps whatever setShow set earlier.
        if (savedInstanceState != null && savedInstanceState.containsKey("showDate")) {
        	showDate = savedInstanceState.getString("showDate");

        	Log.v("PlaylistFragment.onCreateView", "showDate=" + showDate);
        	
        	if (showDate != null) {
            	if (savedInstanceState.containsKey("highlightItemIx")) {
                	highlightItemIx = savedInstanceState.getString("highlightItemIx");
            	} else {
            		highlightItemIx = null;
            	}
        	}
        }
		
        // showDate may come from the saved state or from a setShow call made before this view
        // existed; both cases reload here.
        if (showDate != null) {
    		setShow(showDate, highlightItemIx);
        }
		
		initializeInteractionHandlers();

		// Each view creation makes a new receiver; onDestroyView unregisters it, so these two
		// calls must stay paired.
		registerResponseReceivers(getActivity());
		
		Log.v("PlaylistFragment.onCreateView", "returning from onCreateView");
		
		return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		updateFavoriteStar(false); // Do not trigger remote update (update local only)
	}
	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Cleared so that getView no longer falls back to the destroyed layout.
		fragmentView = null;
		
		unregisterResponseReceivers(getActivity());
	}
	
	private void initializeInteractionHandlers() {

		// Only developers see the download toggle; for everyone else both icons are hidden and get
		// no listeners.
		if (AccessManager.hasAccess(AccessManager.Access.DEVELOPER)) {
			fragmentView.findViewById(R.id.show_downloaded_no).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Until the show has loaded there is no show number to download.
					Show show = MainApplication.getModel().getShow(showDate);
					if (show == null) return;
					View rootView = getView();
					rootView.findViewById(R.id.show_downloaded_no).setVisibility(View.GONE);
					rootView.findViewById(R.id.show_downloaded_yes).setVisibility(View.VISIBLE);

					// Clicking "no" swaps the icons first and then enqueues the download.
					Downloader downloader = new Downloader(show.getShowNum());
					downloader.transfer();
				}
			});
			
			fragmentView.findViewById(R.id.show_downloaded_yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This only swaps the icons back; it touches no download already enqueued.
					View rootView = getView();
					rootView.findViewById(R.id.show_downloaded_no).setVisibility(View.VISIBLE);
					rootView.findViewById(R.id.show_downloaded_yes).setVisibility(View.GONE);
				}
			});
			
		} else {
			fragmentView.findViewById(R.id.show_downloaded_no).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.show_downloaded_yes).setVisibility(View.GONE);
		}

		
		// Shared by the title and the info button. It shows nothing until the show is loaded and
		// has a number; otherwise the message is "Show 123  •  <formatted date>", with the
		// description and the personnel each added after a blank line when non-empty.
		View.OnClickListener showInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (showDate != null) {
						
					Show show = MainApplication.getModel().getShow(showDate);
					if (show != null) {
						Integer showNum = show.getShowNum();
						if (showNum != null) {

			            	StringBuilder string = new StringBuilder(8);
			            	string.append("Show ").append(showNum.toString()).append("  \u2022  ").append(show.getShowDateFormatted());

			            	String description = show.getDescription();
			            	if (description != null && description.length() > 0) {
			            		string.append("\n\n").append(description);
			            	}

			            	String personnel = show.getPersonnel();
			            	if (personnel != null && personnel.length() > 0) {
			            		string.append("\n\n").append(personnel);
			            	}
	            	        
	            	        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
	            	        
	            	        alertDialog.setMessage(string);
	            	        
	            	        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            	            @Override
	            	            public void onClick(DialogInterface dialog, int which) {
	            	                dialog.dismiss();
	            	            }
	            	        });

	            	        // Showing Alert Message
	            	        alertDialog.show();			
	            	    }
					}
            	} 
            }
        };
		
		
		fragmentView.findViewById(R.id.playlist_title).setOnClickListener(showInfoListener);

		ImageButton playlistInfo = (ImageButton) fragmentView.findViewById(R.id.playlist_info);
		playlistInfo.setOnClickListener(showInfoListener);
		
		// Dim the info icon
		playlistInfo.getDrawable().setAlpha(130);

		
		// With premium access and stored credentials the star flips locally before the model
		// update. Without credentials the favorites screen opens with the type and item as extras,
		// and without premium access an upgrade dialog is shown.
		fragmentView.findViewById(R.id.show_favorite_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AccessManager.hasAccess(AccessManager.Access.PREMIUM)) {
					if (WefunkAccount.hasStoredCredentials(getActivity())) {
						setFavoriteStar(true);

						Model model = MainApplication.getModel();
						model.getWefunkFavoriteLists().setFavorite(WefunkFavoritesProvider.FavoriteType.SHOW, showDate, true);

			            Toast toast = Toast.makeText(PlaylistFragment.this.getActivity(), "Added to favorite shows", Toast.LENGTH_SHORT);  
			            toast.setGravity(Gravity.CENTER, 0, 0);  
			            toast.show();  
					
					} else {
						Intent intent = new Intent(PlaylistFragment.this.getActivity().getApplicationContext(), TabActivityV2.class); 

						intent.setAction("com.pridevel.radioapp.SCREEN_FAVORITES");
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						
						intent.putExtra("favoriteType", WefunkFavoritesProvider.FavoriteType.SHOW.toString());
						intent.putExtra("favoriteItem", showDate);
						
						startActivityForResult(intent, 0);
					}
				}
					
				else {
					AccessManager.showUpgradeDialog(getActivity(), "Favorite tagging");
				}
			}});
		
		fragmentView.findViewById(R.id.show_favorite_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AccessManager.hasAccess(AccessManager.Access.PREMIUM)) {
					if (WefunkAccount.hasStoredCredentials(getActivity())) {
						setFavoriteStar(false);

						Model model = MainApplication.getModel();
						model.getWefunkFavoriteLists().setFavorite(WefunkFavoritesProvider.FavoriteType.SHOW, showDate, false);

			            Toast toast = Toast.makeText(PlaylistFragment.this.getActivity(), "Removed from favorite shows", Toast.LENGTH_SHORT);  
			            toast.setGravity(Gravity.CENTER, 0, 0);  
			            toast.show();  
					

					} else {
						// Unlike the "add" path, this intent carries no favorite type or item
						// extras.
						Intent intent = new Intent(PlaylistFragment.this.getActivity().getApplicationContext(), TabActivityV2.class); 
						intent.setAction("com.pridevel.radioapp.SCREEN_FAVORITES");
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						
						startActivityForResult(intent, 0);
					}
				}

				else {
					AccessManager.showUpgradeDialog(getActivity(), "Favorite tagging");
				}
			}});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v("PlaylistFragment.onSaveInstanceState", "onSaveInstanceState");
		
		super.onSaveInstanceState(outState);
		// Both keys are written even when null; onCreateView restores nothing unless the date
		// itself is non-null.
		outState.putString("showDate", showDate);
		outState.putString("highlightItemIx", highlightItemIx);
	}
	
	/**
	 * The spinner stays visible until initializeListView hides it.
	 */
	private void setProgressLoading() {
		View rootView = getView();
		if (rootView != null) {
			rootView.findViewById(R.id.playlist_progress).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The ix is recorded even when showDate is null; in that case nothing loads and the previous
	 * date is kept. The model callback may arrive off the UI thread, so it hops onto it, and it is
	 * dropped if the fragment has no activity, the view is gone, the show is null or the title
	 * view is missing.
	 */
	public void setShow(final String showDate, final String ix) {

		Log.v("PlaylistFragment.setShow", "Playlist = " + showDate + " / " + ix); 

		this.highlightItemIx = ix;

		if (showDate != null) {

			this.showDate = showDate;
			setProgressLoading();

			MainApplication.getModel().getShow(showDate, new Model.ObjectCallback() {

			@Override
			public void send(final Object object) {
				Activity activity = getActivity();
				Log.v("PlaylistFragment.setShow", "getshow objectcallback for playlistfragment, activity=" + activity);

				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Show show = (Show) object;
							Log.v("PlaylistFragment.ListUpdateShowCallback.send", "Got callback!");
							if (show != null) {
								View rootView = getView();
								if (rootView != null) {
									
									playlistTitle = String.format("Show %d", show.getShowNum());

									TextView playlistTitleView = (TextView) rootView.findViewById(R.id.playlist_title);
									if (playlistTitleView != null) {
										playlistTitleView.setText(playlistTitle);
									
										PlaylistItem highlightItem = null;
										// The highlight is matched by ix; if findItemByIx returns
										// null, no row is highlighted.
										if (highlightItemIx != null) {
											highlightItem = show.findItemByIx(highlightItemIx);
										}
										
										initializeListView(show, highlightItem);
										
										// Only a fresh show load polls remotely; resume and
										// visibility updates stay local.
										updateFavoriteStar(true); // Do trigger remote update
									}
								}
							}
						}
					});
				}
			}});
		}
	}

	/**
	 * The star is off unless the user has premium access and stored credentials; only then is the
	 * favorites list asked, with pollRemote passed through.
	 */
	private void updateFavoriteStar(boolean pollRemote) {
		boolean starIsOn = false;
		
		if (AccessManager.hasAccess(AccessManager.Access.PREMIUM)) {
			if (WefunkAccount.hasStoredCredentials(getActivity())) {
				starIsOn = MainApplication.getModel().getWefunkFavoriteLists().getFavorite(WefunkFavoritesProvider.FavoriteType.SHOW, showDate, pollRemote);
			}
		}
		
		setFavoriteStar(starIsOn);
	}
	
	/**
	 * Callers make sure the view exists. The show's playlist is copied into a new list, so the
	 * adapter holds its own list object.
	 */
	private void initializeListView(Show show, PlaylistItem highlightItem) {
		View rootView = getView();
		
		rootView.findViewById(R.id.playlist_progress).setVisibility(View.GONE);
		
		ListView playlistListView = (ListView)rootView.findViewById(R.id.playlist);
		
		ArrayList<PlaylistItem> list = new ArrayList<PlaylistItem>(show.getPlaylist());

		playlistListAdapter = new PlaylistListAdapter(getActivity(), list, highlightItem);
		playlistListView.setAdapter(playlistListAdapter);
		playlistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				PlaylistItem item = (PlaylistItem) parent.getItemAtPosition(position);
				
            	// Brings the tab activity forward on the player screen at the tapped item's
            	// millisecond position, and AudioService gets the same date and position so
            	// playback starts there.
            	Intent intent = new Intent(PlaylistFragment.this.getActivity().getApplicationContext(), TabActivityV2.class);
            	intent.setAction("com.pridevel.radioapp.SCREEN_PLAYER");
            	intent.putExtra("showDate", showDate);
            	intent.putExtra("ms", item.getMsPos());
            	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // Bring the tabs activity to the front if already running
            	startActivityForResult(intent, 0);
            	
            	// Start playing!
            	Intent serviceIntent = new Intent(PlaylistFragment.this.getActivity().getApplicationContext(), AudioService.class);
            	serviceIntent.putExtra("showDate", showDate);
            	serviceIntent.putExtra("ms", item.getMsPos());
            	PlaylistFragment.this.getActivity().startService(serviceIntent);
            	
				// Close the playlist activity if it's there
				try {
					Log.v("PlaylistFragment.initializeListView(...).new OnItemClickListener() {...}.onItemClick", "Trying to close playlistActivity if it's there");
					Activity activity = getActivity();
					Log.v("PlaylistFragment.initializeListView(...).new OnItemClickListener() {...}.onItemClick", "parent class=" + activity.getClass());
					String closeMethod = "onPlaylistClose";
					// Looks up a public no-argument onPlaylistClose on the host activity. Any
					// exception is swallowed, including a missing method, a failed invocation or a
					// null activity.
					Method m = activity.getClass().getMethod(closeMethod, null);
					m.invoke(activity, null);
				} catch (Exception ex) {
					// Method not found: the hosting activity is not the playlist activity, no problem
				}				
			}
		});
		
		// Reset first, so that a show without a highlight never scrolls to the previous show's
		// row.
		highlightItemPosition = null;
		if (highlightItem != null) {
			// The position comes from the show's own list, which has the same order as the
			// adapter's copy; it is -1 when the item is absent.
			int pos = show.getPlaylist().indexOf(highlightItem);
			highlightItemPosition = pos;
			scrollToItemPosition(pos);
		}
			
	}
	
	/**
	 * Puts the row a quarter of the display height below the top of the list; with h = 1920, the
	 * offset is 480 px. Null and negative positions are skipped.
	 */
	private void scrollToItemPosition(Integer pos) {
		if (pos != null && pos >= 0) {
			ListView playlistListView = (ListView)getView().findViewById(R.id.playlist);
			
			int h = getActivity().getWindowManager().getDefaultDisplay().getHeight();
			Log.v("PlaylistFragment.scrollToItemPosition", "scrollToItemPosition, h=" + h);
			
			playlistListView.setSelectionFromTop(pos, (int)(0.25f * h));
		}
	}
	

	
	@Override
	public String getDetails() {
		return playlistTitle;
	}

	@Override
	public Integer getIconResourceId() {
		return R.drawable.ic_ab_playlist_fullopacity;
	}
		
	
	/**
	 * Falls back to the inflated layout whenever the framework has no view yet, so the helpers
	 * here work before onCreateView returns.
	 */
	@Override
	public View getView() {
	    	View rootView = super.getView();
	    	if (rootView == null) {
	    		rootView = fragmentView;
	    	}
	    
	    return rootView;
	}

	/**
	 * Scrolls back to the highlighted row each time the page becomes visible.
	 */
	@Override
	public void onGainedVisibility() {
		super.onGainedVisibility();
		
		scrollToItemPosition(highlightItemPosition);

		// Refresh fav icon, e.g. after logging in or out on the favorites screen
		updateFavoriteStar(false); // Do not trigger remote update (update local only)
	}
	
	/**
	 * Only scrolls; the star is refreshed in onGainedVisibility.
	 */
	@Override
	public void onMightGainVisibility() {
		super.onMightGainVisibility();
		
		scrollToItemPosition(highlightItemPosition);
	}
	
	/**
	 * The receiver acts only when a show is set and credentials are stored, and only if the extras
	 * name type "show" and an item equal to showDate; isFavorite defaults to false. Each call
	 * overwrites the field, so the previous receiver must be unregistered first.
	 */
	public void registerResponseReceivers(Context context) {
		IntentFilter intentFilter;
		
    	intentFilter = new IntentFilter("com.pridevel.radioapp.WEFUNK_FAVORITES_UPDATE_COMPLETE");
    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		wefunkFavoritesChangedBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (showDate != null) {
					if (WefunkAccount.hasStoredCredentials(getActivity())) {
						
						Bundle extras = intent.getExtras();
						if (extras != null) {
							String favoriteType = extras.getString("favoriteType");
							String favoriteItem = extras.getString("favoriteItem");

							if (favoriteType != null) {
								if ("show".equals(favoriteType)) {
									if (favoriteItem != null && showDate.equals(favoriteItem)) {
										boolean isFavorite = extras.getBoolean("isFavorite", false);
										
										setFavoriteStar(isFavorite);
										
										Log.v("FavoritesFragment.registerResponseReceivers(...).new BroadcastReceiver() {...}.onReceive", 
											  "WefunkFavoriteLists.UPDATE_COMPLETE_ACTION");
									}
								}
							}
						}
					}
				}
			}
		};
		
		context.registerReceiver(wefunkFavoritesChangedBroadcastReceiver, intentFilter);
	}

	/**
	 * Exactly one of the two star icons is visible afterwards.
	 */
	private void setFavoriteStar(boolean isFavorite) {
		View rootView = getView();
		Log.v("PlaylistFragment.setFavoriteStar", "rootView=" + rootView);
		
		if (isFavorite) {					
			rootView.findViewById(R.id.show_favorite_no).setVisibility(View.GONE);
			rootView.findViewById(R.id.show_favorite_yes).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.show_favorite_no).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.show_favorite_yes).setVisibility(View.GONE);
		}
	}

	
	public void unregisterResponseReceivers(Context context) {
		if (wefunkFavoritesChangedBroadcastReceiver != null) {
			context.unregisterReceiver(wefunkFavoritesChangedBroadcastReceiver);
		}
	}


	/**
	 * Enqueues one show with DownloadManager over Wi-Fi or mobile data. The file is named after
	 * the show number and saved under "audio-cache" in the app's external files directory.
	 */
	private class Downloader {
		private final String urlBase = "http://www.stream-host.example/mirror/stream/";
		private final Integer showNum;
		/**
		 * While this is null, isSupported checks for the DownloadManager class on every call.
		 */
		private Boolean supported;
		
		public Downloader(Integer showNum) {
			this.showNum = showNum;
		}
		
		/**
		 * The lint check is suppressed because isSupported tests at runtime that DownloadManager
		 * exists before it is used.
		 */
		@SuppressLint("NewApi")
		public void transfer() {
			
			Log.v("PlaylistFragment.Downloader.transfer", "Supported?");
			if (isSupported()) {
				Log.v("PlaylistFragment.Downloader.transfer", "STARTING");
				Activity activity = PlaylistFragment.this.getActivity();
				DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

				// For show 123, the URL is urlBase + "123" followed by the sound quality query,
				// and the file name is "123".
				String url = urlBase + showNum + "?sound_quality=simply_the_best";

				String fileName = showNum.toString();
				
				DownloadManager.Request request
					= new DownloadManager.Request(Uri.parse(url))
						.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
						.setDestinationInExternalFilesDir(activity, "audio-cache", fileName)
						.setTitle("Radio Show " + showNum);

				dm.enqueue(request);
			}
		}
		
		public boolean isSupported() {
			return supported != null ? supported : UtilStatic.classIsSupported("android.app.DownloadManager");
		}
	}
}
