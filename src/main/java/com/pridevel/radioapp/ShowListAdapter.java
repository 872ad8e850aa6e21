/*
 * Backs a list view of show rows whose dates come from a ShowsList, up to maxNumShows of them.
 * When a cap is set, a sentinel entry is appended so the last row offers more shows, and getView
 * renders it with fixed text. Rows whose show number is not yet known display a loading text.
 * updateShowData builds a new date list each time it runs, from the constructor or from
 * setMaxNumShows.
 */
package com.pridevel.radioapp;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridevel.radioapp.global.ShowsList;

import java.util.ArrayList;

public class ShowListAdapter extends BaseAdapter {
	
	/**
	 * Only this exact value removes the upgrade row; any other cap, such as 20, yields up to that
	 * many dates plus one upgrade row.
	 */
	public static final int UNLIMITED_SHOWS = 9999; // value for no limit
	public static final String UPGRADE_LIST_ITEM = "*UPGRADE"; // item that appears at end of list if user can upgrade
	private static final int MAX_LINES_DESCRIPTION = 5;

	private ArrayList<String> showDates; // list of show dates
	private int maxNumShows;
	private final Context context;
	private final ShowsList showsList;

	
	public ShowListAdapter(Context context, ShowsList showsList, int maxNumShows) {
		this.context = context;
		this.showsList = showsList;	
		this.maxNumShows = maxNumShows;
		updateShowData();
	}

	public void updateShowData() {
		// The field gets a new list, so a list obtained earlier from getShowDates does not see the
		// change.
		showDates = showsList.latestShowDates(maxNumShows);
		if (maxNumShows != UNLIMITED_SHOWS) {
			showDates.add(UPGRADE_LIST_ITEM);	
		}
	}

	@Override public int getCount() { return showDates.size(); }
	@Override public Object getItem(int position) { return showDates.get(position);	}
	/**
	 * A row's id is its own show's number; the upgrade row and shows not yet numbered get id 0.
	 */
	@Override public long getItemId(int position) { Integer showNum = showsList.showNum(showDates.get(position)); return showNum == null ? 0 : showNum; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflates a new row only when the list view supplies none to reuse.
		if (view == null) {
			LayoutInflater layoutInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflator.inflate(R.layout.listview_item_show, parent, false);
		}
		TextView textView1 = (TextView)view.findViewById(android.R.id.text1);
		TextView textView2 = (TextView)view.findViewById(android.R.id.text2);
		String showDate = showDates.get(position);
		
		if (UPGRADE_LIST_ITEM.equals(showDate)) {
			textView1.setText("Get more shows...");
			textView2.setText("");
		} else {
			Integer showNum = showsList.showNum(showDate);
			if (showNum != null) {
				textView1.setText("Show "+showNum);
				textView2.setText(showsList.description(showDate));
				textView2.setEllipsize(TextUtils.TruncateAt.END); 
				// Long descriptions stop after five lines and end with an ellipsis.
				textView2.setMaxLines(MAX_LINES_DESCRIPTION);
			} else {
				textView1.setText("");
				textView2.setText("Loading . . .");
			}
		}
		// Even and odd rows use different backgrounds, so the shading alternates.
		view.setBackgroundResource(position%2==0 ? R.drawable.list_selector_background_a : R.drawable.list_selector_background_b);
		return view;
	}
	
	/**
	 * Rebuilds the list immediately. This method does not notify the list view itself.
	 */
	public void setMaxNumShows(int maxNumShows) { this.maxNumShows = maxNumShows; updateShowData(); }
	public ArrayList<String> getShowDates() { return showDates; }
}
