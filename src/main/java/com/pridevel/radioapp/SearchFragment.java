/*
 * Runs song searches against a remote provider and shows the matching songs as a list, with a
 * dialog of recent queries. setQuery drives the flow. A query made only of a positive number that
 * names a known show skips the search and starts playback. Any other query is written to the
 * "searchHistory" MRU list as "type::query" and becomes the new SearchState. The request is then
 * sent at once, or it waits until checkDeferredSearch runs on resume or on gaining visibility.
 * setResults stores a successful reply in Model so a recreated view can restore it, and it builds
 * the adapter, which fetches shows not yet loaded and repaints visible rows when they arrive.
 */
package com.pridevel.radioapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pridevel.radioapp.audioplayer.AudioService;
import com.pridevel.radioapp.global.Model;
import com.pridevel.radioapp.global.MruLists;
import com.pridevel.radioapp.global.UsageStats;
import com.pridevel.radioapp.global.UtilStatic;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.remoteproviders.WefunkSearchProvider;
import com.pridevel.radioapp.global.remoteproviders.WefunkSearchProvider.SearchResponse;
import com.pridevel.radioapp.global.remoteproviders.WefunkSearchProvider.SearchResponseItem;
import com.pridevel.radioapp.util.PlaylistItemListviewItemBuilder;
import com.pridevel.radioapp.util.ViewPageableFragment;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFragment extends ViewPageableFragment {
	
	/**
	 * Rebuilt on each successful result and null until the first one, so getDetailsCount returns
	 * null before any results.
	 */
	private SearchResultsListAdapter searchResultsListAdapter;
	/**
	 * The current query and its results; each setQuery call that reaches the history step replaces
	 * it with a new object.
	 */
	private SearchState searchState;
	private Model model;
	/**
	 * The lazy first group stops at the first "::", so "artist::a::b" decodes to type "artist" and
	 * query "a::b", and "::funk" decodes to an empty type and query "funk"; the query part must
	 * not be empty.
	 */
	private final Pattern historyListItemPattern = Pattern.compile("^(.*?)::(.+)");
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("SearchFragment.onCreate","onCreate");
		super.onCreate(savedInstanceState);
		model = MainApplication.getModel();
		// The last history entry goes through setQuery with deferral, so it becomes searchState
		// without sending a request until checkDeferredSearch runs.
		checkQueryHistory();
	}
    
    private void initProgressbar(View fragmentView) {
    	ProgressBar spinner = (ProgressBar)fragmentView.findViewById(R.id.search_progressbar);
    	// MULTIPLY tints the indeterminate spinner with the action bar colour.
    	spinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.wfThemeActionbarBackground), PorterDuff.Mode.MULTIPLY);
    }
	
    private void checkQueryHistory() {
    	ArrayList<String> history = model.getMruLists().getList("searchHistory");
    	if (history.size() > 0) {
    		String[] decodedItem = decodeHistoryListItem(history.get(0));
    		// A length of 2 means the history pattern matched; an unmatched entry decodes to an
    		// empty array and is ignored.
    		if (decodedItem.length == 2 && decodedItem[0] != null) {
           		Log.v("SearchFragment.checkQueryHistory","checkQueryHistory, last query="+decodedItem[0]);
            	setQuery(decodedItem[0], decodedItem[1], true);
    		}
    	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
        fragmentView = inflater.inflate(R.layout.search, container, false);     
        checkActionBarPadding(fragmentView, getArguments());

    	initProgressbar(fragmentView);
    	
        fragmentView.findViewById(R.id.search_query).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { getActivity().onSearchRequested(); }
        });
        
        // With no query since onCreate, the state that Model kept from the last successful search
        // is used, so a rebuilt view shows those results again.
        if (searchState == null) {
        	searchState = Model.getWefunkSearchState();
        }
        
        if (searchState != null) {
        	((TextView)fragmentView.findViewById(R.id.search_query)).setText(searchState.query);
        	searchState.missingShowDates.clear(); // just in case
        	searchState.filledMissingShowDates = false; // just in case
        	Log.v("SearchFragment.onCreateView","Restoring results from model");
            // Restores the stored results directly without sending a new request.
            if (searchState.results != null) setResults(searchState.results);	
        }
        
        fragmentView.findViewById(R.id.search_query).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { getActivity().onSearchRequested(); }
        });
               
        fragmentView.findViewById(R.id.search_retry).setOnClickListener(new View.OnClickListener() {
            // Retry sends the current state's query again with its type.
            @Override
            public void onClick(View v) { if (searchState != null && searchState.query != null) setQuery(searchState.query, searchState.queryType); }
        });
        
        fragmentView.findViewById(R.id.search_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
            	Log.v("SearchFragment.onCreateView(...).new OnClickListener() {...}.onClick","onClick search_history");
            	showHistoryList(); 
            }
        });
        
        // The saved Bundle is read only when neither the history nor Model supplied a state, and
        // the request stays deferred until the fragment is visible.
        if (savedInstanceState != null && searchState == null) {
        	String query = savedInstanceState.getString("query");
        	String queryType = savedInstanceState.getString("queryType");
        	if (query != null) setQuery(query, queryType, true);
        }

        return fragmentView;
    }
    
    @Override
    public void onGainedVisibility() {
		Log.v("SearchFragment.onGainedVisibility","onGainedVisibility");
    	super.onGainedVisibility();
    	checkDeferredSearch();
    }
    
    @Override
    public void onResume() {
		Log.v("SearchFragment.onResume","onResume");
        super.onResume();
        Bundle arguments = getArguments();
        // Inside a view pager the pending search waits for onGainedVisibility, so a page that is
        // not on screen sends no request.
        if (arguments == null || arguments.getBoolean("fragmentIsInViewpager") != true) {
        	checkDeferredSearch();
        }
    	checkActionBarPadding(fragmentView, getArguments());
    }
    
    private void checkDeferredSearch() {
		Log.v("SearchFragment.checkDeferredSearch","checkDeferredSearch");
        // searchExecuted is set only on the immediate path of setQuery, so a state created with
        // deferral stays pending until this runs.
        if (searchState != null && searchState.query != null && !searchState.searchExecuted) {
			Log.v("SearchFragment.checkDeferredSearch","checkDeferredSearch, found deferred query="+searchState.query);
        	setQuery(searchState.query, searchState.queryType);
        }	
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Only the query and its type are saved; results are fetched again after restore.
    	if (searchState != null && searchState.query != null) {
    		Log.v("SearchFragment.onSaveInstanceState","onSaveInstanceState, query="+searchState.query);
            outState.putString("query", searchState.query);     		
            outState.putString("queryType", searchState.queryType);
    	}
    }

    /**
     * Searches right away, without deferral.
     */
    public boolean setQuery(String query, String queryType) { return setQuery(query, queryType, false); }

	/**
	 * @return true if any search will be done
	 */
	public boolean setQuery(String query, String queryType, boolean deferUntilVisible) {
		Log.v("SearchFragment.setQuery", "Loading wefunk search query=" + query);
		// The return value is true only when a request was actually sent; a null query, the
		// show-number shortcut, deferral and a missing view all return false.
		if (query == null) return false;
		// One to nine digits with optional surrounding spaces, so " 412 " gives 412; nine digits
		// always fit in an int.
		Pattern showNumPattern = Pattern.compile("^\\s*(\\d{1,9})\\s*$");
		Matcher matcher = showNumPattern.matcher(query);
		if (queryType == null && matcher.find()) {
			Integer showNum = Integer.valueOf(matcher.group(1));
			if (showNum != null && showNum > 0) {
				Model model = MainApplication.getModel();
				String showDate = model.getShowsList().showDate(showNum);
				// An unknown show number leaves showDate null, and the text falls through to an
				// ordinary search.
				if (showDate != null) {
					Intent intent = new Intent(getActivity().getApplicationContext(), TabActivityV2.class);
					intent.setAction("com.pridevel.radioapp.SCREEN_PLAYER");
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					// Brings the player screen to the front and starts the audio service on that
					// show's date.
					startActivityForResult(intent, 0);
					Intent serviceIntent = new Intent(getActivity().getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("showDate",showDate);
					getActivity().startService(serviceIntent);	
					UsageStats.logEvent(UsageStats.EventType.EVENT, "category","feature", "action","playSearchedShow");	
	            	Toast toast = Toast.makeText(getActivity(), "Playing Show "+showNum, Toast.LENGTH_SHORT);
	            	toast.setGravity(Gravity.CENTER, 0, -5);
	            	toast.show();	
	            	if (fragmentView == null) return false;
	            	// The panels are reset without a spinner: earlier results stay visible if
	            	// there are any, otherwise the no-results panel shows; this path writes no
	            	// history entry.
	            	boolean alreadyHadResults = (searchResultsListAdapter == null || searchResultsListAdapter.getCount() < 1) ? false : true;
					fragmentView.findViewById(R.id.search_progress).setVisibility(View.GONE);
					fragmentView.findViewById(R.id.search_error).setVisibility(View.GONE);
					fragmentView.findViewById(R.id.search_noresults).setVisibility(alreadyHadResults ? View.GONE : View.VISIBLE);
					fragmentView.findViewById(R.id.search_results).setVisibility(alreadyHadResults ? View.VISIBLE : View.GONE);	
					return false;					
				}
			}
		}
		MruLists mruLists = MainApplication.getModel().getMruLists();
		// A null type is stored as an empty prefix, so "funk" with no type becomes "::funk" and
		// decodes back to a null type.
		String queryTypePrefix = queryType == null ? "" : queryType;
		String historyItem = queryTypePrefix+"::"+query;
		mruLists.addItem("searchHistory", historyItem, null);
		// The history icon appears only with at least two entries, which matches showHistoryList's
		// early return below two.
		setHistoryVisible(numHistoryListItems() > 1);
		// Replacing the state object here makes a late reply for the previous query fail the
		// identity check in the callback.
		searchState = new SearchState(query, queryType);
		if (deferUntilVisible) {
			Log.v("SearchFragment.setQuery","setQuery, deferred=true");
			return false;
		} else if (fragmentView != null) {
        	TextView queryView = (TextView)fragmentView.findViewById(R.id.search_query);
        	if (queryView == null) {
        		Log.v("SearchFragment.setQuery","queryView is null! Won't set query.");
        		return false;
        	}
        	queryView.setText(query);
			ListView listView = (ListView)fragmentView.findViewById(R.id.search_results);
			// Detaching the adapter keeps the old rows from showing while the new request loads.
			listView.setAdapter(null);
			fragmentView.findViewById(R.id.search_progress).setVisibility(View.VISIBLE);
			fragmentView.findViewById(R.id.search_error).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.search_noresults).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.search_results).setVisibility(View.GONE);					
			// Marked before the request so checkDeferredSearch does not send the same query again.
			searchState.searchExecuted = true;
			Activity activity = getActivity();
			// A response is shown only while its query's state is still the current one, so a late
			// reply to an earlier search is dropped.
			final SearchState requestState = searchState;
			WefunkSearchProvider.request(activity, query, queryType, new Model.ObjectCallback(activity) {
	            @Override
	            public void send(Object object) { 
	                if (requestState != searchState) return;
	                SearchResponse searchResponse = (SearchResponse)object;
	                setResults(searchResponse);
	            }
	        });
			UsageStats.logEvent(UsageStats.EventType.EVENT, "category","feature", "action","search", "label",query);
			return true;
		}
		return false;
	}
	
	private void setHistoryVisible(boolean visible) {
		// The icon is looked up in the activity, not in fragmentView, and nothing happens if it is
		// absent.
		View historyIcon = getActivity().findViewById(R.id.search_history);
		if (historyIcon != null) {
			if (visible) historyIcon.setVisibility(View.VISIBLE);
			else historyIcon.setVisibility(View.GONE);		
		}
	}
	
	
	@Override
	public String getDetails() {
		// The current query text, or null before any query.
		return searchState != null ? searchState.query : null;
	}
	
	@Override
	public Integer getDetailsCount() {
		return searchResultsListAdapter != null ? Integer.valueOf(searchResultsListAdapter.getCount()) : null;
	}
	
	@Override
	public Integer getIconResourceId() {
		return Integer.valueOf(R.drawable.ic_ab_search_fullopacity);
	}

	private void setResults(SearchResponse searchResponse) {
    	// Success needs both the flag and a list; an empty list still counts and shows the
    	// no-results panel.
    	boolean success = (searchResponse.success == true && searchResponse.list != null);
    	if (success) {
        	searchState.results = searchResponse;
        	// Kept in Model so onCreateView of a later instance can restore these results without
        	// a request.
        	Model.setWefunkSearchState(searchState);
        	initializeResultsListview(searchState.results.list);
        	
			fragmentView.findViewById(R.id.search_progress).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.search_error).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.search_results).setVisibility(searchState.results.list.size() > 0 ? View.VISIBLE : View.GONE);
			fragmentView.findViewById(R.id.search_noresults).setVisibility(searchState.results.list.size() > 0 ? View.GONE : View.VISIBLE);			
    	} else {
			fragmentView.findViewById(R.id.search_progress).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.search_error).setVisibility(View.VISIBLE);
			fragmentView.findViewById(R.id.search_results).setVisibility(View.GONE);
			fragmentView.findViewById(R.id.search_noresults).setVisibility(View.GONE);		
			Log.e("SearchFragment.setResults", "FAIL");
    	}
	}
	
	public static int numHistoryListItems() {
		MruLists mruLists = MainApplication.getModel().getMruLists();
		int num = mruLists.getList("searchHistory").size();
		Log.v("SearchFragment.numHistoryListItems","numHistoryListItems, num="+num);
    	return num;
	}
	
	private void showHistoryList() {
		MruLists mruLists = MainApplication.getModel().getMruLists();
		ArrayList<String> rawHistoryList = mruLists.getList("searchHistory");
		// With fewer than two entries there is nothing to offer beyond the current query, so no
		// dialog opens.
		if (rawHistoryList.size() < 2) return;
		
		final ArrayList<String> historyQueries = new ArrayList<String>(rawHistoryList.size());
		final ArrayList<String> historyQueryTypes = new ArrayList<String>(rawHistoryList.size());
		for (String rawItem : rawHistoryList) {
				Log.v("SearchFragment.showHistoryList","showHistoryList, checking item="+rawItem);
            	String[] decodedHistoryListItem = decodeHistoryListItem(rawItem);
            	// A skipped entry goes into neither list, so both lists keep the same indexes.
            	if (decodedHistoryListItem.length != 2) continue; // skip if pattern didn't match 
				Log.v("SearchFragment.showHistoryList","showHistoryList, got a valid item! query="+decodedHistoryListItem[0]);
            	historyQueries.add(decodedHistoryListItem[0]);
            	// keep queryTypes index aligned with historyQueries
            	if (decodedHistoryListItem[1] != null) {
            		historyQueryTypes.add(decodedHistoryListItem[1]);
            	} else {
            		historyQueryTypes.add(null);            		
            	}
            }
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Recent searches").setItems(historyQueries.toArray(new CharSequence[historyQueries.size()]), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        // The dialog's index selects the query and its matching type from the two aligned
		        // lists.
		        setQuery(historyQueries.get(which), historyQueryTypes.get(which));
		        dialog.dismiss();
		    }
		});
		AlertDialog d = builder.create();
		d.show();
	}
	
	/**
	 * Returns {query, type or null} when the pattern matches and an empty array otherwise; callers
	 * check the length.
	 */
	private String[] decodeHistoryListItem(String item) {
		Matcher matcher = historyListItemPattern.matcher(item);
		String[] decodedItem = null;
		if (matcher.find()) {
			decodedItem = new String[2];
			decodedItem[0] = matcher.group(2); // query
			String queryType = matcher.group(1);
        	// An empty prefix maps back to a null type, the reverse of the encoding in setQuery.
        	if (queryType.length() > 0) {
        		decodedItem[1] = queryType;
        	} else {
        		decodedItem[1] = null;
        	}
		} else {
			decodedItem = new String[0];
		}
		return decodedItem;
	}
	
	private void initializeResultsListview(ArrayList<SearchResponseItem> list) {
        Log.v("SearchFragment.initializeSongsListview", "Initializing songs listview");
        ListView listView = (ListView) fragmentView.findViewById(R.id.search_results);
    	searchResultsListAdapter = new SearchResultsListAdapter(getActivity(), list, listView);
        listView.setAdapter(searchResultsListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	SearchResponseItem item = (SearchResponseItem)parent.getItemAtPosition(position);
            	if (item != null && item.showDate != null) {
	            	Show show = model.getShow(item.showDate, true);
	            	// A missing or incomplete show is fetched instead of played, and the adapter
	            	// repaints the row when it arrives.
	            	if (show != null && show.isComplete() == true) {
	            		PlaylistItem playlistItem = show.findItemByIx(item.ix);
	            		if (playlistItem == null) return;
				        String showDate = item.showDate;
			  			Intent intent = new Intent(getActivity().getApplicationContext(), TabActivityV2.class);
						intent.setAction("com.pridevel.radioapp.SCREEN_PLAYER");
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivityForResult(intent, 0);
						Intent serviceIntent = new Intent(getActivity().getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("showDate", showDate);
						// The "ms" extra carries the song's position within the show, so playback
						// starts at that song.
						serviceIntent.putExtra("ms", playlistItem.getMsPos());
						getActivity().startService(serviceIntent); 
						UsageStats.logEvent(UsageStats.EventType.EVENT, "category","feature", "action","playSearchedSong");
	            	} else {
	            		searchResultsListAdapter.requestUnfilledShow(item.showDate);
	            	}
            	}
            }
        });
	}
	
    /**
     * Results refer to songs by show date and item index, and each row is resolved through the
     * model every time it is drawn.
     */
    class SearchResultsListAdapter extends BaseAdapter {
        private final ArrayList<SearchResponseItem> list;
        private final PlaylistItemListviewItemBuilder playlistItemListviewItemBuilder;
        private final ListView listView;

        public SearchResultsListAdapter(Activity activity, ArrayList<SearchResponseItem> list, ListView listView) {
        	this.list = list;
        	this.listView = listView;
        	playlistItemListviewItemBuilder = new PlaylistItemListviewItemBuilder(activity);
        }
        
        @Override public int getCount() { return list.size(); }
        @Override public Object getItem(int position) { return list.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {            	
        	// Even positions get the lighter shade, so the row colours alternate.
        	boolean isLighterShade = position%2==0 ? true : false;
        	View view;
        	boolean searchStateCorrupted = false;
        	if (searchState == null) {
            	Log.v("SearchFragment.SearchResultsListAdapter.getView","WTF, searchState=null!");
            	searchStateCorrupted = true;
        	} else if (searchState.results == null) {
            	Log.v("SearchFragment.SearchResultsListAdapter.getView","WTF, searchState.results=null!");
            	searchStateCorrupted = true;
        	} else if (searchState.results.list == null) {
            	Log.v("SearchFragment.SearchResultsListAdapter.getView","WTF, searchState.results.list=null!");
            	searchStateCorrupted = true;
        	}
        	// Without a usable state the row is built blank instead of being read from the list.
        	if (searchStateCorrupted) {
        		view = playlistItemListviewItemBuilder.buildView(convertView, parent, null, null, isLighterShade);
        	} else {
        		SearchResponseItem resultItem = (SearchResponseItem)list.get(position);
        		Show show = model.getShow(resultItem.showDate, true, true);
        		PlaylistItem item = show.findItemByIx(resultItem.ix);
        		// While the song is unresolved a show fetch is requested and a placeholder is
        		// shown; this repeats each time the row is redrawn until the show is filled.
        		if (item == null) {
        			Log.v("SearchFragment.SearchResultsListAdapter.getView","item not found, showDate="+resultItem.showDate);
        			Log.v("SearchFragment.SearchResultsListAdapter.getView","item not found, ix="+resultItem.ix);
        			Log.v("SearchFragment.SearchResultsListAdapter.getView","item not found, position="+position);
    				requestUnfilledShow(resultItem.showDate);
        			view = playlistItemListviewItemBuilder.buildView(convertView, parent, "Loading . . .", null, isLighterShade);
        		} else {
        			view = playlistItemListviewItemBuilder.buildView(convertView, parent, item, isLighterShade);
        		}
        	}

    		return view;
        }

		/**
		 * The fetch is asynchronous; the callback repaints only the matching rows that are on
		 * screen.
		 */
		protected void requestUnfilledShow(String showDate) {
			model.getShow(showDate, new Model.ObjectCallback(getActivity()) {
				@Override
				public void send(Object object) {
					Log.v("SearchFragment.SearchResultsListAdapter.send", "got missing show from ListAdaptor request");
					Show show = (Show)object;
					fillVisibleItemsMatchingShow(show, listView);
				}
			});
		}
		
		/**
		 * Rows off screen are not touched here; they pick up the show through getView when they
		 * scroll into view.
		 */
		private void fillVisibleItemsMatchingShow(Show show, ListView listView) {
			String showDate = show.getShowDate();
			if (showDate == null) return;
			// An incomplete show cannot resolve item indexes, so nothing is repainted.
			if (show.isComplete() != true) return;		
			ArrayList<Integer> itemIndexes = UtilStatic.itemIndexesInView(listView);
			if (itemIndexes.size() < 1) return;
			// The first returned index is taken as child 0, so if positions 10 to 14 are visible,
			// position 12 maps to child 2.
			int firstPosition = itemIndexes.get(0);
			for (int position : itemIndexes) {
				SearchResponseItem resultItem = (SearchResponseItem)list.get(position);
				if (showDate.equals(resultItem.showDate)) {
					PlaylistItem playlistItem = show.findItemByIx(resultItem.ix);
					View view = listView.getChildAt(position - firstPosition);
					if (view != null && playlistItem != null) {
						playlistItemListviewItemBuilder.populateView(view, playlistItem, null);
					}
				}
			}
		}            
    }
    
    /**
     * One query and its outcome; setQuery compares the object itself, not its fields, to reject
     * stale replies.
     */
    public class SearchState {
    	String query;
    	String queryType;
    	WefunkSearchProvider.SearchResponse results;
    	boolean filledMissingShowDates = false;
    	boolean searchExecuted = false;
    	ArrayList<String> missingShowDates = new ArrayList<String>();
    	
    	public SearchState(String query, String queryType) {
    		this.query = query;
    		this.queryType = queryType;
    	}
    }
}
