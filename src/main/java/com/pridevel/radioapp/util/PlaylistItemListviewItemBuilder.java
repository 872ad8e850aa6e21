/*
 * Builds and fills list rows for playlist entries, each showing a title and an optional artist
 * line. Rows are inflated once and reused through a view holder stored in the view's tag.
 * populateView chooses the title and artist text from the item's element structure. It also swaps
 * between two prebuilt title layouts, depending on whether the artist line is shown. Margins are
 * given in dp and converted to pixels once, in the constructor, from the display density.
 */
package com.pridevel.radioapp.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridevel.radioapp.R;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.objects.PlaylistItemElement;

import java.util.LinkedList;

/**
 * Helper object for for making a row for the PlaylistItems list view for the
 * MainActivity
 * 
 */
public class PlaylistItemListviewItemBuilder {
	/**
	 * Margins in dp in left, top, right, bottom order; the constructor converts the top, right and
	 * bottom values to pixels.
	 */
	private final float[] marginWithArtist = new float[] { 7f, 3f, 7f, 2f };

	/**
	 * Larger top and bottom margins, 8 and 9 dp against 3 and 2, keep a title-only row roughly as
	 * tall as a two-line one.
	 */
	private final float[] marginWithoutArtist = new float[] { 7f, 8f, 7f, 9f };
	private float pixelsPerDp = 1f;

	private final Activity activity;

	/**
	 * A single LayoutParams instance is shared by every row that shows an artist.
	 */
	private final RelativeLayout.LayoutParams layoutTitleWithArtist;

	private final RelativeLayout.LayoutParams layoutTitleWithoutArtist;

	public PlaylistItemListviewItemBuilder(Activity activity) {
		super();
		this.activity = activity;
		pixelsPerDp = getPixelsPerDp(activity);
		int leftSpacing = activity.getResources().getDimensionPixelSize(
				R.dimen.left_margin_standard);

		layoutTitleWithArtist = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Rounds to the nearest pixel. At density 1.5, the top margin is 3 × 1.5 + 0.5 = 5.0,
		// giving 5 px, and the right margin is 7 × 1.5 + 0.5 = 11.0, giving 11 px.
		layoutTitleWithArtist.setMargins(leftSpacing, (int) (pixelsPerDp
				* marginWithArtist[1] + 0.5), (int) (pixelsPerDp
				* marginWithArtist[2] + 0.5), (int) (pixelsPerDp
				* marginWithArtist[3] + 0.5));

		layoutTitleWithoutArtist = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutTitleWithoutArtist.setMargins(leftSpacing, (int) (pixelsPerDp
				* marginWithoutArtist[1] + 0.5), (int) (pixelsPerDp
				* marginWithoutArtist[2] + 0.5), (int) (pixelsPerDp
				* marginWithoutArtist[3] + 0.5));

	}

	public View buildView(View convertView, ViewGroup parent,
			PlaylistItem playlistItem, boolean isLighterRow) {

		View view = convertOrInflateView(convertView, parent);

		// Boxing the flag into a non-null Boolean makes populateView always set the row
		// background.
		populateView(view, playlistItem, Boolean.valueOf(isLighterRow));

		return view;
	}

	public View buildView(View convertView, ViewGroup parent, String artist,
			String title, boolean isLighterRow) {

		View view = convertOrInflateView(convertView, parent);

		populateView(view, artist, title, Boolean.valueOf(isLighterRow));

		return view;
	}

	/**
	 * A non-null convertView must be a row built here, since populateView reads its tag as a
	 * ViewHolder.
	 */
	private View convertOrInflateView(View convertView, ViewGroup parent) {
		View view = null;
		if (convertView == null) {
			LayoutInflater inflater = ((LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			// Passing false for attachToRoot takes layout params from the parent but leaves
			// attaching the row to the list.
			view = inflater.inflate(R.layout.listview_item_song, parent, false);

			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) view.findViewById(android.R.id.text1);
			viewHolder.artist = (TextView) view.findViewById(android.R.id.text2);
			view.setTag(viewHolder);
		} else {
			view = convertView;
		}
		return view;
	}

	public void populateView(View view, PlaylistItem playlistItem,
			Boolean isLighterRow) {
		final String artist;
		final String title;
		LinkedList<PlaylistItemElement> itemStruct = playlistItem
				.getPlaylistItemStruct();
		// A single element with a title fills both lines. Two elements whose second is a "remark"
		// append it to the artist line; for example, artist "X" and remark "live" give "X //
		// live".
		if (playlistItem.getPlaylistItemStruct().size() == 1
				&& playlistItem.getFirstTitle() != null) {
			title = playlistItem.getFirstTitle();
			artist = playlistItem.getFirstArtist();
		} else if (playlistItem.getPlaylistItemStruct().size() == 2
				&& playlistItem.getFirstTitle() != null
				&& itemStruct.get(1).getType().equals("remark")) {
			title = playlistItem.getFirstTitle();
			artist = playlistItem.getFirstArtist() + " // "
					+ itemStruct.get(1).getText();

		} else {
			// Any other structure shows the item's whole text as the title and hides the artist
			// line.
			title = playlistItem.getItemText();
			artist = null;
		}

		populateView(view, artist, title, isLighterRow);
	}

	/**
	 * A null isLighterRow leaves the background unchanged. A non-null artist shows the second line
	 * and uses the tighter title margins; a null artist hides it and uses the roomier ones.
	 */
	public void populateView(View view, String artist, String title,
			Boolean isLighterRow) {

		ViewHolder viewHolder = (ViewHolder) view.getTag();

		// Alternate the row background between lighter and darker
		if (isLighterRow != null) {
			view.setBackgroundResource(isLighterRow ? R.drawable.list_selector_background_a
					: R.drawable.list_selector_background_b);
		}

		if (artist != null) {
			viewHolder.title.setText(title);
			viewHolder.title.setLayoutParams(layoutTitleWithArtist);

			viewHolder.artist.setText(artist);
			viewHolder.artist.setVisibility(View.VISIBLE);
		} else {
			viewHolder.title.setText(title);
			viewHolder.title.setLayoutParams(layoutTitleWithoutArtist);
			viewHolder.artist.setVisibility(View.GONE);
		}

	}

	/**
	 * Caches the two TextViews so reused rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView title;
		public TextView artist;
	}

	/**
	 * Returns 1 when the activity is null, otherwise the display density; for example, 2.0 makes 8
	 * dp into 16 px.
	 */
	private float getPixelsPerDp(Activity activity) {
		float result = 1f;
		// screen density stuff.
		DisplayMetrics dm = new DisplayMetrics();
		if (activity != null) {
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			result = dm.density;
		}

		return result;
	}
}
