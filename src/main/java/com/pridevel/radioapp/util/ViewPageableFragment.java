/*
 * A base for pager-hosted fragments that carry a title, nickname and optional icon, keep title and
 * nickname across recreation, and show or hide a padding view under the action bar. Nothing here
 * calls processPagerArguments or assigns fragmentView, so both are left to subclasses. onStart
 * sets the padding's visibility from the arguments until setActionBarHeight has run with a view
 * present. ItemLayoutBuilder fills a navigation drawer row from the fragment's title, details,
 * count and icon.
 */
package com.pridevel.radioapp.util;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pridevel.radioapp.NavigationDrawerListviewItemBuilder;
import com.pridevel.radioapp.R;

public abstract class ViewPageableFragment extends SherlockFragment {
	private String title;
	private String nickname;
	private Integer iconResourceId;
	private Activity attachedActivity;
	
	/**
	 * An attached activity that implements this is told each time onCreateView runs on this
	 * fragment.
	 */
	public interface ViewPageableFragmentListener {
		public void onViewPageableFragmentCreateView(ViewPageableFragment f);
	}
	
	/**
	 * Stays null until setActionBarHeight is called.
	 */
	protected Integer actionBarHeight;
	protected View fragmentView;
	/**
	 * Set true only by setActionBarHeight when fragmentView exists; after that, onStart no longer
	 * rechecks the padding.
	 */
	private boolean checkedActionBar = false;
	protected boolean showActionBarPadding = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("ViewPageableFragment.onCreate", "onCreate, savedInstanceState=" + savedInstanceState);
		super.onCreate(savedInstanceState);
		// The same bundle is read again in onCreateView, and repeating the read just reassigns the
		// same values.
		handleSavedInstanceState(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		handleSavedInstanceState(savedInstanceState);
		if (attachedActivity!=null && attachedActivity instanceof ViewPageableFragmentListener)
		{
			((ViewPageableFragmentListener)attachedActivity).onViewPageableFragmentCreateView(this);
		}
		// The base class supplies no view, so subclasses must inflate and return their own.
		return null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (!checkedActionBar && fragmentView != null) {
			// Skipped once the padding has been sized, or while no view has been assigned.
			checkActionBarPadding(fragmentView, getArguments());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v("ViewPageableFragment.onSaveInstanceState", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// The icon id is not saved, so after recreation it is only restored if
		// processPagerArguments runs again.
		outState.putString("title", title);
		outState.putString("nickname", nickname);
	}
	
	private void handleSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
		    //Restore the fragment's state here
			if (savedInstanceState.containsKey("title")) {
				title = savedInstanceState.getString("title");
			}
			if (savedInstanceState.containsKey("nickname")) {
				nickname = savedInstanceState.getString("nickname");
			}
			
			Log.v("ViewPageableFragment.handleSavedInstanceState", "saved nickname="+nickname);
		}
	}
	
	/**
	 * Handle any arguments that were passed to us by the pager
	 */
	protected void processPagerArguments() {
		Bundle arguments = getArguments();
		if (arguments != null) {
			setTitle(arguments.getString("pageTitle"));
			setNickname(arguments.getString("pageNickname"));
			// getInt yields 0 for a missing key, and 0 is taken as no icon, so the drawer row
			// hides its icon.
			Integer resourceId = arguments.getInt("pageIconResourceId");
			if (resourceId==0) {
				resourceId = null;
			}
			setIconResourceId(resourceId);
		}
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String displayString) {
		title = displayString;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public void setIconResourceId(Integer resourceId) {
		iconResourceId = resourceId;
	}
	
	public Integer getIconResourceId() {
		return iconResourceId;
	}
	
	/**
	 * Empty hooks that subclasses may override to react to pager visibility changes.
	 */
	public void onLostVisibility() {};
	public void onGainedVisibility() {};
	public void onMightGainVisibility() {};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachedActivity = activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		attachedActivity = null;
	}

	/**
	 * Returning false reports that the back press was not handled here.
	 */
	public boolean onBackButton() {
		return false;
	}
	
	/**
	 * See if this fragment needs to pad itself so the item appears 
	 * below the action bar
	 */
	protected void checkActionBarPadding(View thisView, Bundle arguments) {
		Log.v("ViewPageableFragment.checkActionBarPadding", "checkActionBarPadding, fragment="+nickname);
		if (arguments != null) {
			// The current value is the default, so a missing flag leaves the padding setting
			// unchanged.
			showActionBarPadding = arguments.getBoolean("fragmentIsInViewpager", showActionBarPadding);
		}
		
		// Layouts without this view are left as they are.
		View actionBarPadding = thisView.findViewById(R.id.action_bar_padding);
		Log.v("ViewPageableFragment.checkActionBarPadding", "actionBarPadding view="+actionBarPadding);
		if (actionBarPadding != null) {
			Log.v("ViewPageableFragment.checkActionBarPadding", "showActionBarPadding="+showActionBarPadding);
			if (showActionBarPadding) {
				actionBarPadding.setVisibility(View.VISIBLE);
			}
			else {
				actionBarPadding.setVisibility(View.GONE);
			}
		}
	}
	
	public void setActionBarHeight(int height) {
		Log.v("ViewPageableFragment.setActionBarHeight", "actionBarHeight="+height);
		actionBarHeight = height;
		Log.v("ViewPageableFragment.setActionBarHeight", "thisView="+fragmentView);
		if (fragmentView != null) {
			// The padding view is cast to LinearLayout, and its new params use MATCH_PARENT width
			// with the given pixel height, e.g. 96 gives a 96 px tall strip.
			LinearLayout actionBarPadding = (LinearLayout)fragmentView.findViewById(R.id.action_bar_padding);
			// Padding that is GONE keeps its old params, since only visible padding is resized.
			if (actionBarPadding != null && actionBarPadding.getVisibility()==View.VISIBLE) {
				ViewGroup.LayoutParams params = 
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				Log.v("ViewPageableFragment.setActionBarHeight", "params="+params);
				params.height = height;
				actionBarPadding.setLayoutParams(params);
				actionBarPadding.requestLayout();
			}
			// Marked as checked even when the padding view is absent or hidden.
			checkedActionBar = true;
		}
		
	}
	
	/**
	 * Null here hides the second text line of the drawer row.
	 */
	public String getDetails() {
		return null;
	}
	
	public Integer getDetailsCount() {
		return null;
	}
	
	private ItemLayoutBuilder drawerItemLayoutBuilder;
	public ItemLayoutBuilder getDrawerItemLayoutBuilder() {
		if (drawerItemLayoutBuilder == null) {
			// attachedActivity is null before attach or after detach, and the constructor ignores
			// it either way.
			drawerItemLayoutBuilder = new ItemLayoutBuilder(attachedActivity);
		}
		return drawerItemLayoutBuilder;
	}
	
	/**
	 * Class to specify the layout of the drawer items
	 * 
	 * Derived classes should override
	 *
	 */
	public static class ItemLayoutBuilder 
	{
		public ItemLayoutBuilder(Activity activity) {
			
		}
		
		public void populate(ViewPageableFragment f, View view, boolean highlighted) {
			// The row's tag must be a ViewHolder whose views map holds the three ids listed by
			// getDrawerViewResourceIds.
			TextView titleText = (TextView) ((NavigationDrawerListviewItemBuilder.ViewHolder)view.getTag()).views.get(android.R.id.text1);
			TextView detailText = (TextView) ((NavigationDrawerListviewItemBuilder.ViewHolder)view.getTag()).views.get(android.R.id.text2);
			ImageView iconImage = (ImageView) ((NavigationDrawerListviewItemBuilder.ViewHolder)view.getTag()).views.get(R.id.ic_item);
			
			String title = f.getTitle();
			String details = f.getDetails();
			Integer detailsCount = f.getDetailsCount();
			if (detailsCount!= null) {
				// For example, details "Songs" with count 3 display as "Songs (3)".
				details += " ("+String.valueOf(detailsCount)+")";
			}
			Integer iconResourceId = f.getIconResourceId();
			if (iconResourceId != null) {
				// Needs the fragment attached to an activity. The tint is picked from the state
				// list for the icon's current drawable state, with white as the fallback, and
				// multiplied over the image.
				ColorStateList colorStateList = f.getActivity().getResources().getColorStateList(R.color.drawer_item_wf_textcolor_primary);
				iconImage.setColorFilter(colorStateList.getColorForState(iconImage.getDrawableState(), Color.WHITE), PorterDuff.Mode.MULTIPLY);
				iconImage.setImageResource(iconResourceId);
				iconImage.setVisibility(View.VISIBLE);
			}
			else {
				// INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across
				// rows.
				iconImage.setVisibility(View.INVISIBLE);
			}

			view.setBackgroundResource(R.drawable.list_selector_background_a);
			if (details != null) {
				titleText.setText(title);
				detailText.setText(details);
				detailText.setVisibility(View.VISIBLE);
			}
			else {
				titleText.setText(title);
				detailText.setVisibility(View.GONE);
			}

		}
		
		public int getDrawerLayoutResourceId() {
			return R.layout.drawer_list_item;
		}
		
		public int[] getDrawerViewResourceIds() {
			return new int[] { android.R.id.text1, android.R.id.text2, R.id.ic_item };
		}

		private float getPixelsPerDp(Activity activity) {
			// Without an activity the ratio stays 1; with one it is the display density, e.g. 2.0
			// means 2 pixels per dp.
			float ret = 1;
			DisplayMetrics metrics = new DisplayMetrics();
			if (activity != null) {
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				ret = metrics.density;
			}
			return ret;
		}
	}
	
}
