/*
 * Keeps a full list of page descriptions but shows only the visible ones to a ViewPager, mapping
 * each pager position to an index in the full list through a visible index that is rebuilt on
 * demand. Pages are usually added with a fragment class and arguments, and getItem resolves a
 * fragment lazily. It first tries a fragment found by a stored tag, then a cached instance, and
 * otherwise creates one by reflection and copies nickname, title, icon and arguments onto it.
 * Nicknames identify pages for lookup, visibility changes and getItemPosition. Each page gets an
 * id from a counter, so it keeps the same id when pages before it are hidden.
 */
package com.pridevel.radioapp.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Adds page hiding ability to FragmentPagerAdapter
 * 
 * This is to allow you to update your ViewPager page views when set of pages
 * change
 */
public class HideableViewPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Describes one page, hidden or shown; as an inner class its constructors draw ids from the
	 * enclosing adapter's counter.
	 */
	public class PageInfo {
		/**
		 * Set once at construction and reported by getItemId, so a page's id does not shift when
		 * other pages are hidden or shown.
		 */
		private final long id;

		private String title;
		/**
		 * Copied onto a newly created fragment in getItem; a null value is passed through
		 * unchanged.
		 */
		public Integer iconResourceId;

		// keep a tag so that we can re-attach to the previous fragment when
		// setting up the adapter
		private String viewPagerTag;

		// keep a cached copy of the view as well, in case we don't have a tag
		// to reference
		public ViewPageableFragment fragment;

		// Note: nickname is required for each page, needed to do page hiding
		private String nickname;
		public boolean visible = true;
		private Bundle arguments;
		private Class<?> fragmentClass;

		/**
		 * With a ready fragment, fragmentClass and arguments stay null, so getItem relies on the
		 * cached instance or on a tag set later by setPageFragment.
		 */
		public PageInfo(ViewPageableFragment fragment, String nickname,
				String displayName, boolean visible) {
			this.fragment = fragment;
			this.nickname = nickname;
			this.visible = visible;

			title = displayName;
			id = newId();
		}

		/**
		 * Leaves fragment null; getItem creates the instance from fragmentClass the first time the
		 * page is shown.
		 */
		public PageInfo(Class<?> fragmentClass, String nickname,
				String displayName, boolean visible, Bundle arguments) {
			this.fragmentClass = fragmentClass;
			this.arguments = arguments;
			this.visible = visible;
			this.nickname = nickname;

			title = displayName;
			id = newId();
		}

		public PageInfo(ViewPageableFragment fragment, String nickname,
				String displayName) {
			this(fragment, nickname, displayName, true);
		}

		/**
		 * Also pushes the title to the cached fragment, but pagesVisibleTitles keeps the old value
		 * until indexVisiblePages runs again.
		 */
		public void setTitle(String title) {
			this.title = title;
			if (fragment != null) {
				fragment.setTitle(title);
			}

		}

		/**
		 * getItemPosition matches against pagesVisibleNicknames, which still holds the old
		 * nickname until indexVisiblePages runs again.
		 */
		public void setNickname(String nickname) {
			this.nickname = nickname;
			if (fragment != null) {
				fragment.setNickname(nickname);
			}
		}

		public String getNickname() {
			return nickname;
		}

		public void setIconResourceId(Integer resourceId) {
			iconResourceId = resourceId;
		}

		public Class<?> getFragmentClass() {
			return fragmentClass;
		}

		public void setFragmentClass(Class<?> fragmentClass) {
			this.fragmentClass = fragmentClass;
		}

		public Bundle getArguments() {
			return arguments;
		}

		public void setArguments(Bundle arguments) {
			this.arguments = arguments;
		}
	}

	public interface VisiblePagesCallback {
		void callback();
	}

	private VisiblePagesCallback visiblePagesCallback;
	private final FragmentManager fragmentManager;
	private final ViewPager viewPager;

	/**
	 * Base value for giving page id
	 */
	private final long idBase = 0;

	/**
	 * Next number for the page id
	 */
	private long currentId = 0;

	/**
	 * Every page in the order it was added; pagesVisible stores indexes into this list.
	 */
	private final ArrayList<PageInfo> pages;
	/**
	 * For each visible position, the index of that page in pages. For example, pages A, B, C with
	 * B hidden gives [0, 2], so pager position 1 maps to C.
	 */
	private final ArrayList<Integer> pagesVisible;

	/**
	 * Parallel to pagesVisible, holding each visible page's nickname and title in pager order.
	 */
	private final ArrayList<String> pagesVisibleNicknames;
	private final ArrayList<String> pagesVisibleTitles;

	/**
	 * Constructor.
	 * 
	 * @param fragmentManager
	 *            ; your {@link FragmentActivity}'s
	 *            {@link FragmentActivity#getSupportFragmentManager()}
	 */
	public HideableViewPagerAdapter(FragmentManager fragmentManager,
			ViewPager viewPager) {
		super(fragmentManager);
		this.fragmentManager = fragmentManager;
		this.viewPager = viewPager;

		pages = new ArrayList<PageInfo>();

		pagesVisible = new ArrayList<Integer>();
		pagesVisibleNicknames = new ArrayList<String>();
		pagesVisibleTitles = new ArrayList<String>();
		// Runs on the empty list, so the visible lists start empty and getCount returns 0.
		indexVisiblePages();
	}

	/*
	 * Note: allows you to get a callback when the visible pages change
	 */
	public void setVisiblePagesCallback(VisiblePagesCallback visiblePagesCallback) {
		this.visiblePagesCallback = visiblePagesCallback;
	}

	/**
	 * The page is appended at the end. Only a visible page changes the visible positions, so a
	 * hidden one skips reindexing, but the pager is notified either way.
	 */
	public void addPage(Class<?> fragmentClass, String nickname,
			String displayName, boolean visibility, Bundle arguments) {
		pages.add(new PageInfo(fragmentClass, nickname, displayName,
				visibility, arguments));
		if (visibility)
			indexVisiblePages();
		Log.v("HideableViewPagerAdapter.addPage",
				"addPage, now calling notifyDataSetChanged, nickname="
						+ nickname);
		notifyDataSetChanged();
	}

	/**
	 * Returns null for an unknown nickname and also for a known page whose fragment has not been
	 * created yet.
	 */
	public ViewPageableFragment getPageFragment(String nickname) {
		PageInfo page = getPage(nickname);
		return (page == null ? null : page.fragment);
	}

	/**
	 * Records the fragment's tag so that a later getItem can reattach to it through
	 * findFragmentByTag. The fragment's class is also recorded so that the page can be recreated
	 * from it. An unknown nickname is ignored.
	 */
	public void setPageFragment(ViewPageableFragment fragment, String nickname) {
		PageInfo page = getPage(nickname);
		if (page != null) {
			Log.v("HideableViewPagerAdapter.setPageFragment",
					"setPageFragment, nickname = " + nickname);
			page.fragment = fragment;
			// also update the class
			page.fragmentClass = fragment.getClass();
			page.viewPagerTag = fragment.getTag();
			Log.v("HideableViewPagerAdapter.setPageFragment",
					"setPageFragment, tag = " + page.viewPagerTag);
		}

	}

	/**
	 * Linear scan that returns the first page with a matching nickname, so among duplicate
	 * nicknames only the earliest is ever found; returns null when none match.
	 */
	public PageInfo getPage(String nickname) {
		PageInfo foundPage = null;
		for (int i = 0; i < pages.size(); i++) {
			PageInfo p = pages.get(i);
			if (p.nickname.equals(nickname)) {
				foundPage = p;
				break;
			}
		}
		return foundPage;
	}

	/**
	 * Any position outside the visible range, negative or too large, gives null instead of
	 * throwing.
	 */
	public PageInfo getVisiblePage(int visiblePosition) {
		return (visiblePosition >= 0 && visiblePosition < pagesVisible.size() ? pages
				.get(pagesVisible.get(visiblePosition))
				: null);
	}

	/**
	 * Post-increment hands out 0, 1, 2 and so on, each value once per adapter.
	 */
	private long newId() {
		return currentId++;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.v("HideableViewPagerAdapter.destroyItem", "destroyItem position="
				+ position);
		super.destroyItem(container, position, object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.v("HideableViewPagerAdapter.instantiateItem",
				"instantiateItem position=" + position);
		return super.instantiateItem(container, position);
	}

	@Override
	public int getCount() {
		// Only visible pages count, so hidden pages have no pager position at all.
		return pagesVisible.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment result = null;
		// A position past the visible count yields null.
		if (position < pagesVisible.size()) {
			int pageIndex = pagesVisible.get(position);
			if (pageIndex < pages.size()) {
				PageInfo page = pages.get(pageIndex);

				Log.v("HideableViewPagerAdapter.getItem", "position=" + position);
				Log.v("HideableViewPagerAdapter.getItem",
						"fragmentClass=" + page.fragmentClass);
				Log.v("HideableViewPagerAdapter.getItem", "nickname="
						+ page.nickname);

				// The tag lookup comes first. A failed lookup writes null into the cache, so the
				// code below then creates a new fragment instead of reusing the stale instance.
				if (page.viewPagerTag != null) {
					result = fragmentManager.findFragmentByTag(page.viewPagerTag);
					page.fragment = (ViewPageableFragment) result;
					if (result != null) {
						Log.v("HideableViewPagerAdapter.getItem",
								"Found fragment via findFragmentByTag, tag="
										+ page.viewPagerTag);
						return result;
					} else {
						Log.v("HideableViewPagerAdapter.getItem",
								"Couldn't find fragment via findFragmentByTag, tag="
										+ page.viewPagerTag);
					}
				}
				if (page.fragment != null) {
					Log.v("HideableViewPagerAdapter.getItem",
							"Found cached fragment=" + page.fragment);
					Log.v("HideableViewPagerAdapter.getItem", "Found cached tag="
							+ page.viewPagerTag);
					result = page.fragment;
				} else {

					// newInstance needs an accessible no-argument constructor. If it throws, the
					// stack trace is printed and page.fragment stays null, so null is returned.
					try {
						Log.v("HideableViewPagerAdapter.getItem",
								"Instantiating new fragment, class="
										+ page.fragmentClass.getName());
						page.fragment = (ViewPageableFragment) page.fragmentClass
								.newInstance();
						page.fragment.setNickname(page.nickname);
						page.fragment.setTitle(page.title);
						page.fragment.setIconResourceId(page.iconResourceId);

						// Arguments are set only when some were given, leaving the new fragment's
						// own arguments otherwise untouched.
						if (page.arguments != null)
							page.fragment.setArguments(page.arguments);
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}

					Log.v("HideableViewPagerAdapter.getItem",
							"returning newly created fragment = " + page.fragment);
					result = page.fragment;
				}
			}
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		// No range check is made here, so position must be a valid visible position.
		PageInfo info = pages.get(pagesVisible.get(position));
		Log.v("HideableViewPagerAdapter.getItemId", "position=" + position
				+ ", id=" + (idBase + info.id));
		return idBase + info.id;
	}

	@Override
	public int getItemPosition(Object object) {
		Log.v("HideableViewPagerAdapter.getItemPosition",
				"getItemPosition, object=" + object);

		// The ViewPager calls this for each live fragment after notifyDataSetChanged. A nickname
		// that is hidden or unknown returns POSITION_NONE so the pager drops that page; otherwise
		// the fragment moves to the returned position.
		ViewPageableFragment fragment = (ViewPageableFragment) object;
		String nickname = fragment.getNickname();
		int position = pagesVisibleNicknames().indexOf(nickname);
		Log.v("HideableViewPagerAdapter.getItemPosition", "found position="
				+ position + " for nickname=" + nickname);
		return (position < 0 ? POSITION_NONE : position);

	}

	/**
	 * Same lookup as above, but by nickname, for callers that do not hold the fragment.
	 */
	public int getItemPosition(String nickname) {
		Log.v("HideableViewPagerAdapter.getItemPosition",
				"getItemPosition, nickname=" + nickname);

		int position = pagesVisibleNicknames().indexOf(nickname);
		Log.v("HideableViewPagerAdapter.getItemPosition", "found position="
				+ position + " for nickname=" + nickname);
		return (position < 0 ? POSITION_NONE : position);
	}

	/**
	 * Only the first page with that nickname is changed. When the state is unchanged or the
	 * nickname is unknown, the method neither reindexes nor notifies the pager.
	 */
	public void setPageVisibility(String nickname, boolean visible) {
		boolean somethingChanged = false;
		for (int i = 0; i < pages.size(); i++) {
			PageInfo page = pages.get(i);
			if (page.nickname.equals(nickname)) {
				if (page.visible != visible) {
					somethingChanged = true;
					page.visible = visible;
				}
				break;
			}
		}
		if (somethingChanged) {
			indexVisiblePages();
			Log.v("HideableViewPagerAdapter.setPageVisibility",
					"setPageVisibility, now calling notifyDataSetChanged, nickname="
							+ nickname);
			notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds all three visible lists together between startUpdate and finishUpdate so they stay
	 * parallel. The callback then fires after every rebuild, including rebuilds from addPage and
	 * setPageVisibility.
	 */
	public void indexVisiblePages() {
		Log.v("HideableViewPagerAdapter.indexVisiblePages",
				"indexVisiblePages");
		startUpdate(viewPager);

		pagesVisible.clear();
		pagesVisibleNicknames.clear();
		pagesVisibleTitles.clear();
		for (int i = 0; i < pages.size(); i++) {
			PageInfo page = pages.get(i);
			if (page.visible) {
				pagesVisible.add(i);
				pagesVisibleNicknames.add(page.nickname);
				pagesVisibleTitles.add(page.title);
			}
		}
		finishUpdate(viewPager);

		if (visiblePagesCallback != null)
			visiblePagesCallback.callback();
	}

	public ArrayList<String> pagesVisibleTitles() {
		// Returns the live list, not a copy, so its contents change at the next reindex.
		return this.pagesVisibleTitles;
	}

	public ArrayList<String> pagesVisibleNicknames() {
		return this.pagesVisibleNicknames;
	}
}
