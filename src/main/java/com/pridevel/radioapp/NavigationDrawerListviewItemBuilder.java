/*
 * Builds one navigation drawer row for a page. The page's fragment supplies an item layout builder
 * that names the layout and the child view ids to cache. The recycled view is reused when it came
 * from that same layout and a new one is inflated otherwise; the builder then fills it for the
 * fragment, highlighted for the current row.
 */
package com.pridevel.radioapp;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridevel.radioapp.util.HideableViewPagerAdapter;
import com.pridevel.radioapp.util.ViewPageableFragment;

public class NavigationDrawerListviewItemBuilder {
	
	private final Activity activity;
	
	public NavigationDrawerListviewItemBuilder(Activity activity) {
		super();
		this.activity = activity;
	}
	
	public View buildView(View convertView, ViewGroup parent, HideableViewPagerAdapter.PageInfo pageInfo, boolean isHighlightedRow) {
		ViewPageableFragment fragment = pageInfo.fragment;
		View view = null;
		// A page without a fragment yields null.
		if (fragment == null) { // No fragment for this page: no view to build.
		} else {
			ViewPageableFragment.ItemLayoutBuilder drawerLayoutBuilder = fragment.getDrawerItemLayoutBuilder();
			view = convertOrInflateView(convertView, parent, drawerLayoutBuilder.getDrawerLayoutResourceId(), drawerLayoutBuilder.getDrawerViewResourceIds());
			drawerLayoutBuilder.populate(fragment, view, isHighlightedRow);
		}
		return view;
	}
	
	/**
	 * Reuses convertView only when its tag records the same layout id. A null convertView or a
	 * different layout means a fresh inflate, and the listed child views are looked up once and
	 * cached in a ViewHolder stored as the tag.
	 */
	private View convertOrInflateView(View convertView, ViewGroup parent, int desiredLayoutResourceId, int[] viewHolderResourceIds) {
		boolean inflateView = false;
		ViewHolder viewHolder;
		if (convertView == null) {
			inflateView = true;
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			if (viewHolder.layoutResourceId != desiredLayoutResourceId) {	// This can happen if the cached convertView doesn't point to the same original layout as we need now.
				inflateView = true;
			}
		}
		if (inflateView) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(desiredLayoutResourceId, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.layoutResourceId = desiredLayoutResourceId;
			for (int i = 0; i < viewHolderResourceIds.length; i++) {
				viewHolder.views.append(viewHolderResourceIds[i], convertView.findViewById(viewHolderResourceIds[i]));
			}
			convertView.setTag(viewHolder);
			
		}
		return convertView;
	}
	
	/**
	 * Tag kept on each row: layoutResourceId lets a later call check whether the recycled view
	 * fits, and views maps each listed resource id to its child view.
	 */
	public static class ViewHolder {
		public Integer layoutResourceId;
		public SparseArray<View> views;
		public ViewHolder() {
			views = new SparseArray<View>();
		}
	}
}
