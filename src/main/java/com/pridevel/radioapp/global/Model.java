package com.pridevel.radioapp.global;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pridevel.radioapp.BrowseFragment;
import com.pridevel.radioapp.SearchFragment;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.objects.Show;
import com.pridevel.radioapp.global.objects.Stream;
import com.pridevel.radioapp.global.remoteproviders.ShowProvider;
import com.pridevel.radioapp.global.remoteproviders.StreamProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's data: shows, the live stream and the search state. Every instance (Show and Stream
 * are Models too) shares them, so they are static. MainApplication creates the one Model that
 * holds the context.
 */
public class Model extends ModelJson {
	/**
	 * Flags for getShow(String, int, ObjectCallback).
	 */
	public static final int SHOW_STORED = 1;				// include the shows stored on this device
	public static final int SHOW_REQUEST = 2;				// request a show that is not complete
	public static final int SHOW_FULL_PLAYLIST = 4;			// the request asks for the full playlist
	public static final int SHOW_CALLBACK_IF_COMPLETE = 8;	// a complete show answers the callback at once
	public static final int SHOW_NOT_NULL = 16;				// an unknown show gives an empty Show, not null
	public static final int SHOW_COMPLETE_ONLY = 32;		// a show without its playlist gives null

	static boolean loadedStoredShows = false;
	public static Stream stream = null;

	private static final ConcurrentHashMap<String, Show> shows = new ConcurrentHashMap<String, Show>();
	private static SearchFragment.SearchState wefunkSearchState;
	private static ShowsList showsList;
	private static MruLists mruLists;
	private static WefunkFavoriteLists wefunkFavoriteLists;

	public Model() {
	}

	public Model(Context context) {
		ModelJson.context = context;
		setupObjectMapper();
	}

	/**
	 * A reply to a request. The providers run it from their network threads.
	 */
	public static abstract class ObjectCallback {
		public boolean disabled = false;
		private String requestId;
		private final Handler handler;

		public ObjectCallback() {
			this((Handler) null);
		}

		public ObjectCallback(Handler handler) {
			this.handler = handler;
		}

		/**
		 * The reply is posted to the activity's UI thread, also when it comes on that thread.
		 */
		public ObjectCallback(Activity activity) {
			this(activity == null ? null : new Handler(activity.getMainLooper()));
		}

		public void setRequestId(String requestId) {
			this.requestId = requestId;
		}

		/**
		 * Posts to the handler, or else runs on the calling thread.
		 */
		public void run(final Object object) {
			Runnable sendRunnable = new Runnable() {
				@Override
				public void run() {
					send(object);
				}
			};
			if (handler != null) {
				handler.post(sendRunnable);
			} else {
				sendRunnable.run();
			}
		}

		public abstract void send(Object object);

		/**
		 * Null means a request that can't be sent is not repeated.
		 */
		public Integer getRepeatDelayForError() {
			return null;
		}
	}

	public interface StreamPlaylistItemCallback {
		public void send(PlaylistItem playlistItem, Stream stream);

		public Integer getRepeatDelayForError();
	}

	public static class PlaylistItemIdentifiers {
		public String showDate;
		public String ix;
	}

	/**
	 * A stream whose show has run past its duration is out of date, and is requested again.
	 */
	@Override
	public Stream getStream() {
		return getStream(null);
	}

	public Stream getStream(ObjectCallback callback) {
		Stream current = stream;
		Integer positionMs = current == null ? null : current.getCurrentPositionMs();
		Integer durationMs = current == null ? null : current.getCurrentDurationMs();
		if (positionMs == null || durationMs == null || positionMs > durationMs) {
			StreamProvider.request(context, callback);
		} else if (callback != null) {
			callback.run(current);
		}
		return current;
	}

	@Override
	public Show getShow(String showDate) {
		return getShow(showDate, SHOW_STORED, null);
	}

	public Show getShow(String showDate, boolean requestIfIncomplete) {
		return getShow(showDate, SHOW_STORED | (requestIfIncomplete ? SHOW_REQUEST : 0), null);
	}

	public Show getShow(String showDate, boolean requestIfIncomplete, boolean notNull) {
		return getShow(showDate, SHOW_STORED | (requestIfIncomplete ? SHOW_REQUEST : 0) | (notNull ? SHOW_NOT_NULL : 0), null);
	}

	/**
	 * Callers that play the show take it as complete, so an incomplete one gives null.
	 */
	public Show getShow(String showDate, ObjectCallback callback) {
		return getShow(showDate, SHOW_STORED | SHOW_REQUEST | SHOW_CALLBACK_IF_COMPLETE | SHOW_COMPLETE_ONLY, callback);
	}

	public Show getShow(String showDate, int flags, ObjectCallback callback) {
		if ((flags & SHOW_STORED) != 0) {
			loadStoredShows();
		}
		Show show = showDate == null ? null : shows.get(showDate);
		if (show != null && show.isComplete()) {
			if (callback != null && (flags & SHOW_CALLBACK_IF_COMPLETE) != 0) {
				callback.run(show);
			}
		} else if ((flags & SHOW_REQUEST) != 0 && UtilStatic.isShowDate(showDate)) {
			Log.v("Model.getShow", "requesting showDate=" + showDate);
			ShowProvider.request(context, showDate, (flags & SHOW_FULL_PLAYLIST) != 0, callback);
		}
		if (show != null && !show.isComplete() && (flags & SHOW_COMPLETE_ONLY) != 0) {
			show = null;
		}
		if (show == null && (flags & SHOW_NOT_NULL) != 0) {
			show = new Show();
		}
		return show;
	}

	/**
	 * A copy without a playlist, as the shows list update brings, doesn't replace a complete show.
	 */
	@Override
	public void setShow(String showDate, Show show) {
		if (showDate == null || show == null) {
			return;
		}
		Show known = shows.get(showDate);
		if (known != null && known.isComplete() && !show.isComplete()) {
			return;
		}
		for (PlaylistItem item : show.getPlaylist()) {
			item.setShowDate(showDate);
		}
		if (show.getShowNum() != null) {
			ShowResolver.addNumDate(show.getShowNum(), showDate);
		}
		shows.put(showDate, show);
	}

	@Override
	public Collection<Show> getShows() {
		return shows.values();
	}

	@Override
	public Set<String> getShowDates() {
		return shows.keySet();
	}

	/**
	 * plid is "SHOWNUM_IX"; showDate stays null for a show number that isn't known yet.
	 */
	public PlaylistItemIdentifiers resolvePlid(String plid) {
		PlaylistItemIdentifiers ids = new PlaylistItemIdentifiers();
		String[] bits = plid.split("_", 2);
		if (bits.length == 2) {
			try {
				Integer showNum = Integer.valueOf(bits[0]);
				ids.showDate = ShowResolver.showDate(showNum);
				if (ids.showDate == null) {
					ids.showDate = getShowsList().showDate(showNum);
				}
			} catch (NumberFormatException e) {
				Log.v("Model.resolvePlid", "not a show number, plid=" + plid);
			}
			ids.ix = bits[1];
		}
		return ids;
	}

	/**
	 * A random track of a complete show among those this access level may play.
	 */
	public PlaylistItem getRandomPlaylistItem() {
		loadStoredShows();
		ArrayList<Show> completeShows = new ArrayList<Show>();
		for (String showDate : getShowsList().latestShowDates(BrowseFragment.maxNumShows(context))) {
			Show show = shows.get(showDate);
			if (show != null && show.isComplete()) {
				completeShows.add(show);
			}
		}
		PlaylistItem item = null;
		if (completeShows.size() > 0) {
			Random random = new Random();
			LinkedList<PlaylistItem> playlist = completeShows.get(random.nextInt(completeShows.size())).getPlaylist();
			item = playlist.get(random.nextInt(playlist.size()));
		}
		return item;
	}

	public ShowsList getShowsList() {
		synchronized (Model.class) {
			if (showsList == null) {
				showsList = new ShowsList(context);
			}
			return showsList;
		}
	}

	public MruLists getMruLists() {
		synchronized (Model.class) {
			if (mruLists == null) {
				mruLists = new MruLists(context);
			}
			return mruLists;
		}
	}

	public WefunkFavoriteLists getWefunkFavoriteLists() {
		synchronized (Model.class) {
			if (wefunkFavoriteLists == null) {
				wefunkFavoriteLists = new WefunkFavoriteLists(context);
			}
			return wefunkFavoriteLists;
		}
	}

	/**
	 * A full cleanup closes the databases, so the lists are made again on next use.
	 */
	public void cleanup(boolean fullCleanup) {
		synchronized (Model.class) {
			if (showsList != null) {
				showsList.cleanup(fullCleanup);
			}
			if (mruLists != null) {
				mruLists.cleanup(fullCleanup);
			}
			if (wefunkFavoriteLists != null) {
				wefunkFavoriteLists.cleanup(fullCleanup);
			}
			if (fullCleanup) {
				showsList = null;
				mruLists = null;
				wefunkFavoriteLists = null;
			}
		}
	}

	public static SearchFragment.SearchState getWefunkSearchState() {
		return wefunkSearchState;
	}

	public static void setWefunkSearchState(SearchFragment.SearchState searchState) {
		wefunkSearchState = searchState;
	}
}
