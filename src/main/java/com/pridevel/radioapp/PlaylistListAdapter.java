/*
 * Feeds a list of playlist items to a ListView, with rows built by a shared item builder in
 * alternating shades. While each row is built, it also marks the row checked in the ListView when
 * its ix equals the ix of the given highlight item.
 */
package com.pridevel.radioapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.util.PlaylistItemListviewItemBuilder;

import java.util.ArrayList;

public class PlaylistListAdapter extends BaseAdapter {
	  
	private final ArrayList<PlaylistItem> playlist;
	private final PlaylistItem highlightedItem;

	private final PlaylistItemListviewItemBuilder playlistItemListviewItemBuilder;
	
	/**
	 * Adapter without a highlighted row.
	 */
	public PlaylistListAdapter(Activity context, ArrayList<PlaylistItem> list) {
		this(context, list, null);
	}

	public PlaylistListAdapter(Activity context, ArrayList<PlaylistItem> list, PlaylistItem highlightedItem) {
		super();
		this.playlist = list;
		this.highlightedItem = highlightedItem;
		
		playlistItemListviewItemBuilder = new PlaylistItemListviewItemBuilder(context);
	}
	
	@Override
	public int getCount() {
		return this.playlist.size();
	}

	@Override
	public Object getItem(int position) {
		return this.playlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaylistItem item = this.playlist.get(position);
		// Positions 0, 2, 4 and so on get the lighter shade.
		boolean isLighterShade = (position % 2 == 0);
		
		View view = playlistItemListviewItemBuilder.buildView(convertView, parent, item, isLighterShade);
		
		String itemIx = item.getIx();
		// Rows match by ix value, not by object identity, and items with a null ix are never
		// highlighted. The parent is cast to ListView, so this adapter works only inside one.
		boolean isHighlighted = (highlightedItem != null && 
								((itemIx != null) && item.getIx().equals(highlightedItem.getIx())));
		
		((ListView) parent).setItemChecked(position, isHighlighted);
		
		return view;
	}
}
