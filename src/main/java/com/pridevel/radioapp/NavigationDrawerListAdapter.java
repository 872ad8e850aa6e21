/*
 * Drawer list adapter that mirrors the pages of a HideableViewPagerAdapter. Its count and items
 * come from that adapter, and NavigationDrawerListviewItemBuilder builds each row from the visible
 * page at the same position. One position is tracked as current, and its row is built highlighted.
 */
package com.pridevel.radioapp;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pridevel.radioapp.util.HideableViewPagerAdapter;

public class NavigationDrawerListAdapter extends BaseAdapter {

	/**
	 * Position of the highlighted row, starting at the first page.
	 */
	int currentItemPosition = 0;
	private final HideableViewPagerAdapter mViewPagerAdapter;
	private final NavigationDrawerListviewItemBuilder navigationDrawerListviewItemBuilder;

	public NavigationDrawerListAdapter(Activity activity, HideableViewPagerAdapter viewPagerAdapter) {
		super();
		mViewPagerAdapter = viewPagerAdapter;
		navigationDrawerListviewItemBuilder = new NavigationDrawerListviewItemBuilder(activity);
	}

	@Override
	public int getCount() {
		return mViewPagerAdapter.getCount();
	}
	@Override
	public Object getItem(int position) {
		return mViewPagerAdapter.getItem(position);
	}
	@Override
	public long getItemId(int position) { 
		// Row ids are plain positions.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HideableViewPagerAdapter.PageInfo pageInfo = mViewPagerAdapter.getVisiblePage(position);
		boolean isCurrentRow = (position == currentItemPosition);
		View row = navigationDrawerListviewItemBuilder.buildView(convertView, parent, pageInfo, isCurrentRow);
		return row;
	}
	
	public int getCurrentItemPosition() {
		return currentItemPosition;
	}

	/**
	 * Only stores the position; the highlight appears when getView next builds the rows.
	 */
	public void setCurrentItemPosition(int currentItemPosition) {
		Log.v("NavigationDrawerListAdapter.setCurrentItemPosition", "setCurrentItemPosition, position="+String.valueOf(currentItemPosition));
		this.currentItemPosition = currentItemPosition;
	}

}
