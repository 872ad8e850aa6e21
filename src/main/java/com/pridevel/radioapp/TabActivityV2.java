/*
 * Hosts the app's main screen. It is a ViewPager of up to five fragment pages (player, playlist,
 * browse, favorites, search) plus a navigation drawer that lists the same pages, and the pages are
 * built only once model initialization finishes. Incoming intents, menu items and the drawer all
 * steer the pager, and onPlayingSongChange keeps the player, playlist and browse pages in step.
 * previousVisiblePage is set in onPageSelected and read by the back and volume keys, the title,
 * action bar visibility and view logging. Premium access gates favorites, search, the random
 * favorite and the screen wake lock, and a broadcast receiver re-applies that gate whenever access
 * changes.
 */
package com.pridevel.radioapp;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pridevel.radioapp.accesslevel.AccessManager;
import com.pridevel.radioapp.audioplayer.AudioService;
import com.pridevel.radioapp.global.UsageStats;
import com.pridevel.radioapp.global.UtilStatic;
import com.pridevel.radioapp.global.objects.PlaylistItem;
import com.pridevel.radioapp.global.remoteproviders.WefunkLoginProvider;
import com.pridevel.radioapp.util.HideableViewPagerAdapter;
import com.pridevel.radioapp.util.InitModelUiHelper;
import com.pridevel.radioapp.util.RepeatableTimerTask;
import com.pridevel.radioapp.util.ViewPageableFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class TabActivityV2 extends SherlockFragmentActivity implements
        PlayingFragment.PlayingChangeListener,
        ViewPager.OnPageChangeListener,
        ViewPageableFragment.ViewPageableFragmentListener {


    /**
     * Delay before the page-view logging task records the page at previousVisiblePage. The task is
     * scheduled on start and after each page selection, so a page is logged only when the task
     * fires after this delay.
     */
    private static final int LOG_VIEW_PAGER_DELAY_MS = 1800;

    /**
     * Intent actions handled by handleNewIntent. After handling, each action is replaced with
     * ACTION_VIEW, so the same intent is not acted on again when onResume re-handles getIntent().
     */
    public static final String ACTION_PLAY_RADIO_STREAM = "com.pridevel.radioapp.PLAY_RADIO_STREAM";
    public static final String ACTION_PLAY_RANDOM_SONG = "com.pridevel.radioapp.PLAY_RANDOM_SONG";
    public static final String ACTION_SCREEN_PLAYING = "com.pridevel.radioapp.SCREEN_PLAYER";
    public static final String ACTION_SCREEN_FAVORITES = "com.pridevel.radioapp.SCREEN_FAVORITES";

    /**
     * Static handle to the activity, set in onCreate. It is used for toasts and cast back to the
     * activity as page-change listener and action bar owner.
     */
    static Context mContext;

    /**
     * Fallback height in dp, used when the theme gives no usable actionBarSize. It is multiplied
     * by the display density, so 48 dp at density 2.0 gives 96 px.
     */
    private static final int DEFAULT_ACTIONBAR_HEIGHT_DP = 48;
    /**
     * Action bar height in pixels, passed to neighbouring pages before they scroll in. onCreate
     * overwrites it from the theme, and it is later replaced by the measured bar height whenever
     * the bar is shown.
     */
    private int actionBarHeight = 72;
    private BroadcastReceiver premiumAccessChangedBroadcastReceiver;
    private NavigationDrawerListAdapter navigationDrawerListAdapter;

    SharedPreferences settings;
    ViewPager mViewPager;
    HideableViewPagerAdapter mViewPagerAdapter;
    
    /**
     * Created only in the init Runnable, so it stays null until the pages exist; checkScreenOn
     * does nothing while it is null.
     */
    PowerManager.WakeLock screenWakeLock = null;
    /**
     * Index of the page shown after the last onPageSelected. It starts at 0, the player page,
     * which the back and volume keys treat specially.
     */
    int previousVisiblePage = 0;
    RepeatableTimerTask logViewPagerTask;

    /**
     * Fragments keyed by nickname as they report their views. They are held weakly so this map
     * does not keep them alive, and getPageFragment falls back to the adapter when a reference has
     * been cleared.
     */
    private final HashMap<String, WeakReference<ViewPageableFragment>> viewPagerFragments =
            new HashMap<String, WeakReference<ViewPageableFragment>>(5);
    /**
     * Set only by the init Runnable. Until then onResume skips intent handling and the options
     * menu stays empty.
     */
    boolean initialized = false;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.v("TabActivityV2.onCreate", "onCreate");
        // When the application is already initialized, the regular theme replaces the one the
        // activity launched with; otherwise the launching theme stays in place while
        // initialization runs.
        MainApplication app = (MainApplication) getApplication();
        if (app.isInitialized()) {
            Log.v("TabActivityV2.onCreate", "Setting non-splash theme!");
            super.setTheme(R.style.wefunktheme1);
        }

        // setTheme needs to be called before super.onCreate
        requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        mContext = this;
        // The display preferences read by checkScreenOn and refreshActionBarVisibility are looked
        // up in this named private preferences file.
        settings = getSharedPreferences("PrideVelPrefs", 0);

        setContentView(R.layout.tabbed2);
        ActionBar bar = getSupportActionBar();
        
        // Resolving the height here means actionBarHeight holds a real value before
        // onPageScrollStateChanged hands it to pages.
        updateActionBarHeight();

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.viewpager_margin));
        mViewPager.setPageMarginDrawable(R.drawable.viewpager_margin_drawable);

        // The adapter is created before any pages are added. This lets initializeNavigation hand
        // it to the drawer list and lets onViewPageableFragmentCreateView bind fragments to it.
        mViewPagerAdapter = new HideableViewPagerAdapter(
                getSupportFragmentManager(),
                mViewPager
        );

        // The Runnable builds the pages, receiver and wake lock once the model is ready. The
        // returned flag tells whether initialization is still running; if it is, the drawer stays
        // locked here and the Runnable unlocks it.
        boolean initInProgress = InitModelUiHelper.initIfNecessary(this, new Runnable() {
            @Override
            public void run() {
                initialized = true;
                Log.v("TabActivityV2.onCreate", "Initializing viewPager");

                mViewPagerAdapter.setVisiblePagesCallback(new VisiblePagesCallback());
                // Access is read once while building the pages; later changes arrive through the
                // premium receiver registered below.
                final boolean hasPremiumAccess = AccessManager.hasAccess(AccessManager.Access.PREMIUM);
                boolean playlistVisible = false;
                boolean favoritesVisible = hasPremiumAccess;
                // Visibility defaults for a fresh start: playlist hidden, favorites shown only
                // with premium, and search shown when search history has at least one item.
                boolean searchVisible = SearchFragment.numHistoryListItems() > 0;

                // After recreation the flags saved by onSaveInstanceState win. Favorites and
                // search also need premium, so a user who lost premium since the save does not get
                // them back, while playlist is restored from its flag alone.
                if (savedInstanceState != null) {
                    playlistVisible = savedInstanceState.getBoolean("visible:playlist", false);
                    favoritesVisible = hasPremiumAccess &&
                            savedInstanceState.getBoolean("visible:favorites", false);
                    searchVisible = hasPremiumAccess &&
                            savedInstanceState.getBoolean("visible:search", false);
                }

                // Every page receives this same arguments bundle, which marks it as hosted in the
                // pager.
                Bundle fragmentArguments = new Bundle();
                fragmentArguments.putBoolean("fragmentIsInViewpager", true);

                // Pages are added in a fixed order with the player first; the back key, volume
                // keys and player-page checks rely on the player sitting at position 0. Player and
                // browse are always visible.
                mViewPagerAdapter.addPage(PlayingFragment.class, "player",
                        "Player", true, fragmentArguments);
                mViewPagerAdapter.addPage(PlaylistFragment.class, "playlist",
                        "Playlist", playlistVisible, fragmentArguments);
                mViewPagerAdapter.addPage(BrowseFragment.class, "browse",
                        "Browse", true, fragmentArguments);
                mViewPagerAdapter.addPage(FavoritesFragment.class, "favorites",
                        "Favorites", favoritesVisible, fragmentArguments);
                mViewPagerAdapter.addPage(SearchFragment.class, "search",
                        "Search Results", searchVisible, fragmentArguments);

                Log.v("TabActivityV2.onCreate", "About to set fragments from viewPagerFragments, n=" + viewPagerFragments.size());
                // Any fragment already recorded by nickname is re-bound to its newly added page,
                // so fragments that reported their views before the pages were added are not lost.
                for (String fragmentNickname:viewPagerFragments.keySet()) {
                    Log.v("TabActivityV2.onCreate", "Checking viewPagerFragments for nickname=" + fragmentNickname);
                    ViewPageableFragment fragment = getPageFragment(fragmentNickname);
                    if (fragment != null) {
                        Log.v("TabActivityV2.onCreate", "Calling setPageFragment via viewPagerFragments for nickname=" + fragmentNickname);
                        mViewPagerAdapter.setPageFragment(fragment, fragmentNickname);
                    }
                }

                // mContext is this activity, which implements OnPageChangeListener.
                mViewPager.setOnPageChangeListener((ViewPager.OnPageChangeListener) mContext);

                // A limit of 10 exceeds the five pages, so the pager keeps every built page alive
                // instead of destroying off-screen ones.
                mViewPager.setOffscreenPageLimit(10);
                mViewPager.setAdapter(mViewPagerAdapter);

                Context context = mContext;
                // The premium receiver is registered only here. If this Runnable never runs,
                // unregisterResponseReceivers has nothing to remove.
                registerResponseReceivers(context);

                // Set up the WAKE LOCK (for keep-screen-on)
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                // A screen-bright lock keeps the display lit while held, and ON_AFTER_RELEASE
                // resets the screen timeout on release so the display does not go dark at once.
                // checkScreenOn acquires and releases it.
                screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "wefunkScreenWakeLock");
                screenWakeLock.setReferenceCounted(false); // a single release frees the lock
                // The drawer is unlocked and the options menu rebuilt here, because
                // onCreateOptionsMenu adds items only once initialized is true.
                setDrawerEnabled(true);
                invalidateOptionsMenu();
                InitModelUiHelper.setLoadingUiVisible(TabActivityV2.this, false, true);
            }
        });

        // initializeNavigation runs on every create and locks the drawer. It must come before the
        // setDrawerEnabled(true) below, which would otherwise find mDrawerLayout null and only
        // log.
        initializeNavigation(bar);

        // Initialization was not in progress, so the drawer is unlocked now rather than waiting
        // for the Runnable.
        if (!initInProgress) {
            setDrawerEnabled(true);
        }
        
        // Logs "/main/" plus the nickname of the page at previousVisiblePage, e.g. "/main/browse"
        // for the browse page. A null PageInfo logs nothing, and the return value is always null.
        logViewPagerTask = new RepeatableTimerTask(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                HideableViewPagerAdapter.PageInfo page = mViewPagerAdapter.getVisiblePage(previousVisiblePage);
                if (page != null) {
                    String viewPath = "/main/" + page.getNickname();
                    UsageStats.logView(viewPath);
                }
                return null;
            }
        });
    }

    /**
     * Reads actionBarSize from the theme and converts it to pixels for this display. A missing
     * attribute or a zero result falls back to DEFAULT_ACTIONBAR_HEIGHT_DP times density,
     * truncated to an int, so 48 at density 1.5 gives 72 px.
     */
    private void updateActionBarHeight() {
        Log.v("TabActivityV2.updateActionBarHeight", "updateActionBarHeight");
        DisplayMetrics displayMetrics =  new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final float displayDensity = displayMetrics.density;
        boolean success = false;

        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            int resolvedActionbarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, displayMetrics);
            if (resolvedActionbarHeight > 0) {
                Log.v("TabActivityV2.updateActionBarHeight", "found actionbar height=" + resolvedActionbarHeight);
                success = true;
                actionBarHeight = resolvedActionbarHeight;
            }
        }

        if (!success) {
            // fall back to the default action bar height
            actionBarHeight = (int) (DEFAULT_ACTIONBAR_HEIGHT_DP * displayDensity);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logging is scheduled on each start, so returning to the app logs the current page again;
        // onStop cancels it.
        logViewPagerTask.startAfterDelay(LOG_VIEW_PAGER_DELAY_MS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("TabActivityV2.onResume", "onResume()");
        // An intent is handled only after initialized is set, because the pages are not built
        // before that. Handled intents have their action replaced with ACTION_VIEW, so resuming
        // does not repeat them.
        if (initialized) {
            handleNewIntent(getIntent());
        }
        refreshActionBarVisibility();
        // The keep-screen-on preference is reapplied on every resume, and onPause releases the
        // lock through checkScreenOn(false).
        checkScreenOn(true);
        UsageStats.setGlobalParameter(
                "lastOrientation",
                UtilStatic.isDisplayCurrentlyTallerThanWide(this) ? "tall" : "wide"
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        checkScreenOn(false);
        // The song controls on the player page are hidden whenever the activity leaves the
        // foreground.
        setPlayingControlsVisibility(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling on stop means no page is logged while the activity is in the background.
        logViewPagerTask.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v("TabActivityV2.onDestroy", "onDestroy");

        // The receiver is removed first. Model cleanup then runs on a minimum-priority background
        // thread, so onDestroy returns without waiting for it.
        unregisterResponseReceivers(this);
        Thread cleanupThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MainApplication.getModel().cleanup(false);
            }
        });
        cleanupThread.setPriority(Thread.MIN_PRIORITY);
        cleanupThread.start();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Forwarding to the drawer toggle, here and in onConfigurationChanged, keeps the
        // home-button indicator in step with the drawer's state after restore and configuration
        // changes.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    /**
     * Dispatches on the intent action. Each handled branch turns the action into ACTION_VIEW and
     * stores the intent with setIntent, so onResume's later call with getIntent() matches no
     * branch and nothing runs twice. Unknown actions are left untouched.
     */
    protected void handleNewIntent(Intent intent) {
        final String action = intent.getAction();
        Log.v("TabActivityV2.handleNewIntent", "intent action=" + action);
        if (ACTION_SCREEN_PLAYING.equals(action)) {
            // Jumps to the player and passes on the extras, which default to false, null and 0 ms
            // when absent.
            mViewPager.setCurrentItem(0);
            final boolean isRadio = intent.getBooleanExtra("radio", false);
            final String showDate = intent.getStringExtra("showDate");
            final int msPos = intent.getIntExtra("ms", 0);
            PlayingFragment playingFragment = (PlayingFragment) getPageFragment("player");
            if (playingFragment != null) {
                playingFragment.setPlayingSongData(isRadio, showDate, msPos);
            }
            intent.setAction(Intent.ACTION_VIEW);
            setIntent(intent);
        } else if (ACTION_SCREEN_FAVORITES.equals(action)) {
            Log.v("TabActivityV2.handleNewIntent for FavoritesFragment", "intent action=favorites");
            // The pager moves only if the adapter reports a position for the favorites page; a
            // POSITION_NONE result leaves the current page unchanged.
            final int item = mViewPagerAdapter.getItemPosition("favorites");
            if (item != PagerAdapter.POSITION_NONE) {
                mViewPager.setCurrentItem(item);
            }
            // Pending favorite extras are forwarded when the fragment can be reached and are
            // removed either way, so the stored intent cannot replay the favorite action.
            if (intent.hasExtra("favoriteItem")) {
                Log.v("TabActivityV2.handleNewIntent for FavoritesFragment", "intent has pendingFavoriteItem!");
                FavoritesFragment favoritesFragment = (FavoritesFragment) getPageFragment("favorites");
                if (favoritesFragment != null) {
                    Log.v("TabActivityV2.handleNewIntent for FavoritesFragment", "intent has pendingFavoriteItem!");
                    favoritesFragment.setPendingFavoriteAction(
                            intent.getStringExtra("favoriteType"),
                            intent.getStringExtra("favoriteItem")
                    );
                }
                intent.removeExtra("favoriteType");
                intent.removeExtra("favoriteItem");
            }
            intent.setAction(Intent.ACTION_VIEW);
            setIntent(intent);
        } else if (Intent.ACTION_SEARCH.equals(action)) {
            // A user without premium gets the upgrade dialog instead of results; the action is
            // still reset below.
            if (AccessManager.hasAccess(AccessManager.Access.PREMIUM) == false) {
                AccessManager.showUpgradeDialog(this, "Search");
            } else {
                // show the search
                Log.v("TabActivityV2.handleNewIntent", "ACTION_SEARCH, intent=" + intent);
                final String query = intent.getStringExtra(SearchManager.QUERY);
                Log.v("TabActivityV2.handleNewIntent", "search query=" + query);
                // The search page is made visible before its position is looked up, so the lookup
                // can succeed even when the page was hidden.
                mViewPagerAdapter.setPageVisibility("search", true);
                int position = mViewPagerAdapter.getItemPosition("search");
                if (position != PagerAdapter.POSITION_NONE) {
                    SearchFragment searchFragment = (SearchFragment) getPageFragment("search");
                    Log.v("TabActivityV2.handleNewIntent", "searchFragment=" + searchFragment);
                    if (searchFragment != null) {
                        // setQuery reports whether results are expected. Only then does the pager
                        // switch to the search page; otherwise the user stays where they were.
                        final boolean expectResults = searchFragment.setQuery(
                                query,
                                intent.getStringExtra("searchType")
                        );
                        if (expectResults) {
                            mViewPager.setCurrentItem(position);
                        }
                    }
                } else {
                    Log.v("TabActivityV2.handleNewIntent", "tried to find search tab, but it's missing!");
                }
            }
            intent.setAction(Intent.ACTION_VIEW);
            setIntent(intent);
        } else if (ACTION_PLAY_RANDOM_SONG.equals(action)) {
            playRandomSong();
            intent.setAction(Intent.ACTION_VIEW);
            setIntent(intent);
        } else if (ACTION_PLAY_RADIO_STREAM.equals(action)) {
            // Starts radio playback through AudioService with the extra "radio" set to 1, then
            // smooth-scrolls to the player.
            final Intent playIntent = new Intent(this, AudioService.class);
            playIntent.putExtra("radio", 1);
            startService(playIntent);
            mViewPager.setCurrentItem(0, true);
            intent.setAction(Intent.ACTION_VIEW);
            setIntent(intent);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // The playing controls are hidden first. Without premium, the upgrade dialog replaces the
        // search UI and false is returned.
        setPlayingControlsVisibility(false);
        boolean result = false;
        if (AccessManager.hasAccess(AccessManager.Access.PREMIUM) == false) {
            AccessManager.showUpgradeDialog(this, "Search");
        } else {
            result = super.onSearchRequested();
        }
        return result;
    }

    /**
     * Tries the weak reference recorded by onViewPageableFragmentCreateView, then asks the
     * adapter. The result can still be null, and every caller checks for that.
     */
    private ViewPageableFragment getPageFragment(String fragmentNickname) {
        ViewPageableFragment fragment = null;
        WeakReference<ViewPageableFragment> fragmentReference = viewPagerFragments.get(fragmentNickname);
        if (fragmentReference != null) {
            fragment = fragmentReference.get();
        }
        if (fragment == null) {
            Log.v("TabActivityV2.getPageFragment",
                    "getPageFragment failed because WeakReference didn't resolve, nickname="
                            + fragmentNickname);
            fragment = mViewPagerAdapter.getPageFragment(fragmentNickname);
        }
        return fragment;
    }


    /**
     * Enabling shows the home-as-up button and unlocks the drawer; disabling locks it closed. If
     * mDrawerLayout is null because initializeNavigation has not run, the call only logs.
     */
    private void setDrawerEnabled(boolean enabled) {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(enabled);
        bar.setHomeButtonEnabled(enabled);
        if (mDrawerLayout != null) {
            final int lockMode = enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
            mDrawerLayout.setDrawerLockMode(lockMode, mDrawerListView);
        } else {
            Log.v("TabActivityV2.setDrawerEnabled", "*** mDrawerLayout is null, can't lock it!");
        }
    }
    /**
     * Binds the drawer list to the pager adapter. A tapped row position is used directly as the
     * pager position, so the drawer rows and the pager pages line up by index.
     */
    private void initializeNavigation(ActionBar bar) {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerListView = (ListView) findViewById(R.id.left_drawer);

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // set up the drawer's list view with items and click listener

        navigationDrawerListAdapter = new NavigationDrawerListAdapter(this, mViewPagerAdapter);
        mDrawerListView.setAdapter(navigationDrawerListAdapter);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mViewPager.setCurrentItem(position, false);
                mDrawerLayout.closeDrawer(mDrawerListView);
            }
        });

        Drawable drawerIcon = getResources().getDrawable(R.drawable.ic_drawer);
        drawerIcon.setColorFilter(0xaaffffff, PorterDuff.Mode.MULTIPLY);

        // The toggle's callbacks rebuild the options menu each time the drawer opens or closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                TabActivityV2.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);

                // This runs on every state change while the drawer is not fully open, including
                // when it settles closed.
                if (mDrawerLayout.isDrawerOpen(mDrawerListView) == false) {
                    // refresh the titles when the drawer closes a little
                    navigationDrawerListAdapter.notifyDataSetChanged();
                    invalidateOptionsMenu();
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        setDrawerEnabled(false); // locked until initialization finishes
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save which pages are visible so they can be restored
        // when the activity is recreated.
        super.onSaveInstanceState(outState);
        // Writes the key "visible:" plus the nickname, set to true, for each visible page, e.g.
        // "visible:playlist". Hidden pages get no key and read back as false in onCreate.
        for (String nickname:mViewPagerAdapter.pagesVisibleNicknames()) {
            outState.putBoolean("visible:" + nickname, true);
        }
    }

    /**
     * Volume keys act on the music stream only on the player page. On other pages they return
     * false, so the key is not consumed here. The back key is always reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        final boolean inFirstPage = previousVisiblePage == 0;
        Log.v("TabActivityV2.onKeyDown", "KeyCode=" + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (!inFirstPage) {
                    break;
                }
                handled = true;

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!inFirstPage) {
                    break;
                }
                handled = true;
                AudioManager audioManager2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager2.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;

            case KeyEvent.KEYCODE_BACK:
                // if the current fragment wants onBackButton handling, let it.
                ViewPageableFragment fragment = (ViewPageableFragment) mViewPagerAdapter.getItem(previousVisiblePage);
                // Back is consumed in every case. If the fragment declines it, the player page
                // finishes the activity and any other page returns to the player; e.g. back on
                // page 2 goes to page 0, and a second back finishes.
                handled = true;
                if (fragment == null || !fragment.onBackButton()) {
                    if (previousVisiblePage == 0) {
                        finish();
                    } else {
                        mViewPager.setCurrentItem(0);
                    }
                }
                break;
        }

        return handled;
    }

    public void setActionBarVisible(boolean visible, boolean showTip) {
        if (visible) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }

    /**
     * Acts only while the player page is current; on other pages the request is ignored.
     */
    private void setPlayingControlsVisibility(boolean visible) {
        if (previousVisiblePage == 0) {
            final PlayingFragment playingFragment = (PlayingFragment) getPageFragment("player");
            if (playingFragment != null) {
                playingFragment.setSongContextVisibility(this, visible);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        // Before initialization this returns false, so no menu is shown; the init Runnable
        // invalidates the menu to build it. Without premium an "Upgrade!" overflow item is added,
        // and the premium receiver refreshes it through invalidateOptionsMenu.
        if (initialized) {
            // Inflate the currently selected menu XML resource.
            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.options_main, menu);

            if (AccessManager.hasAccess(AccessManager.Access.PREMIUM) == false) {
                menu.add(0, R.id.menuitem_upgrade, 0, "Upgrade!").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            result = true;
        }
        return result;
    }

    // Handles the drawer toggle and the options menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        // The home button toggles the drawer open or closed.
        if (itemId == android.R.id.home) {
            handled = true;
            if (mDrawerLayout.isDrawerOpen(mDrawerListView)) {
                mDrawerLayout.closeDrawer(mDrawerListView);
            } else {
                mDrawerLayout.openDrawer(mDrawerListView);
            }
        } else {
            // anything else -> hide dates & songs controller
            setPlayingControlsVisibility(false);
            switch (itemId) {
                case R.id.menuitem_random_track:
                    handled = true;
                    mDrawerLayout.closeDrawer(mDrawerListView);
                    playRandomSong();
                    break;

                case R.id.menuitem_random_favorite:
                    handled = true;
                    mDrawerLayout.closeDrawer(mDrawerListView);

                    // just to re-enforce access controls...
                    if (AccessManager.hasAccess(AccessManager.Access.PREMIUM)) {
                        // Requires both premium and an active login token; a null random pick
                        // plays nothing and shows no toast.
                        if (WefunkLoginProvider.wefunkActiveAccessToken(this) != null) {
                            PlaylistItem randomPlaylistItem = MainApplication.getModel().getWefunkFavoriteLists().getRandomFavoriteSong();
                            if (randomPlaylistItem != null) {
                                Log.v("TabLayoutActivity.onOptionsItemSelected", String.format("showDate=%s, ix=%s", randomPlaylistItem.getShowDate(), randomPlaylistItem.getIx()));
                                playPlaylistItem(randomPlaylistItem);
                                Toast toast = Toast.makeText(mContext, "Playing a random favorite song", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, -5);
                                toast.show();
                            }
                        }
                    }
                    break;

                case R.id.menuitem_upgrade:
                    handled = true;
                    mDrawerLayout.closeDrawer(mDrawerListView);
                    AccessManager.showUpgradeDialog(this, null);
                    break;

                case R.id.menuitem_search:
                    handled = true;
                    onSearchRequested();
                    mDrawerLayout.closeDrawer(mDrawerListView);
                    break;

                case R.id.menuitem_about:
                    handled = true;
                    Intent i = new Intent(this, AboutActivity.class);
                    startActivity(i);
                    mDrawerLayout.closeDrawer(mDrawerListView);
                    break;

                case R.id.menuitem_preferences:
                    handled = true;
                    Intent intent = new Intent(this, MainPreferenceActivity.class);
                    startActivityForResult(intent, 0);
                    mDrawerLayout.closeDrawer(mDrawerListView);
                    break;

                // Unknown item ids go to the superclass, whose result is returned.
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * Picks a random item from the model. When none is returned, nothing plays and no stats or
     * toast are produced.
     */
    private void playRandomSong() {
        PlaylistItem randomPlaylistItem = MainApplication.getModel().getRandomPlaylistItem();
        if (randomPlaylistItem != null) {
            Log.v("TabActivityV2.playRandomSong", String.format("showDate=%s, ix=%s", randomPlaylistItem.getShowDate(), randomPlaylistItem.getIx()));
            playPlaylistItem(randomPlaylistItem);
            UsageStats.logEvent(UsageStats.EventType.EVENT, "category", "feature", "action", "randomSong");
            final Toast toast = Toast.makeText(mContext, "Playing a random song", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, -5);
            toast.show();
        }
    }

    /**
     * Starts AudioService with the item's showDate and ix, then hides the player's song controls
     * and scrolls to the player. A null item is ignored.
     */
    private void playPlaylistItem(PlaylistItem playlistItem) {
        if (playlistItem != null) {
            Intent intent = new Intent(getApplicationContext(), AudioService.class);
            intent.putExtra("showDate", playlistItem.getShowDate());
            intent.putExtra("ix", playlistItem.getIx());
            startService(intent);
            setPlayingControlsVisibility(false);
            mViewPager.setCurrentItem(0, true);
        }
    }

    @Override
    public void onPlayingSongChange(boolean isRadio, String showDate, String ix) {
        if (showDate != null) {
            mViewPagerAdapter.setPageVisibility("playlist", true);
            PlaylistFragment playlistFragment = (PlaylistFragment) getPageFragment("playlist");
            if (playlistFragment != null) {
                playlistFragment.setShow(showDate, ix);
            }
        }

        if (showDate != null) {
            BrowseFragment browseFragment = (BrowseFragment) getPageFragment("browse");
            if (browseFragment != null) {
                browseFragment.setHighlightedShow(showDate);
            }
        }

        navigationDrawerListAdapter.notifyDataSetChanged();
    }



    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // empty, we JUST want to find out about the scrolling state changes
    }

    /**
     * Tells the old page it lost visibility and the new one it gained it, then records the new
     * index, reschedules view logging, sets the title and checks the matching drawer row.
     * previousVisiblePage must be updated before refreshActionBarVisibility, which reads it.
     */
    @Override
    public void onPageSelected(int position) {
        // exactly one onPageSelected call per page "selected"-ness, i.e. end of page turn
        ViewPageableFragment previouslyVisiblefragment = (ViewPageableFragment) mViewPagerAdapter.getItem(previousVisiblePage);
        if (previouslyVisiblefragment != null) {
            previouslyVisiblefragment.onLostVisibility();
        }

        ViewPageableFragment newVisibleFragment = (ViewPageableFragment) mViewPagerAdapter.getItem(position);
        Log.v("TabActivityV2.onPageSelected", "want to call setActionBarHeight, newVisibleFragment=" + newVisibleFragment);
        if (newVisibleFragment != null) {
            Log.v("TabActivityV2.onPageSelected", "about to call setActionBarHeight");
            newVisibleFragment.onGainedVisibility();
        }

        previousVisiblePage = position;

        logViewPagerTask.startAfterDelay(LOG_VIEW_PAGER_DELAY_MS);

        if (newVisibleFragment != null) {
            String pageTitle = newVisibleFragment.getTitle();
            if (pageTitle != null) {
                getSupportActionBar().setTitle(pageTitle);
            }
        }

        // Guards against a pager position beyond the number of drawer rows.
        if (position < navigationDrawerListAdapter.getCount()) {
            mDrawerListView.setItemChecked(position, true);
            navigationDrawerListAdapter.setCurrentItemPosition(position);
        }
        refreshActionBarVisibility();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // When a drag starts, the pages on each side of the current one are warned and given the
        // bar height, since either may scroll in. On page 0 the left neighbour would be -1 and is
        // skipped, and the last page has no right neighbour.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            // prepare the pages on both sides of the currently visible one
            int posToLeft = previousVisiblePage - 1;
            int posToRight = previousVisiblePage + 1;
            if (posToLeft >= 0) {
                ViewPageableFragment aboutToBecomeVisibleFragment = (ViewPageableFragment) mViewPagerAdapter.getItem(posToLeft);
                if (aboutToBecomeVisibleFragment != null) {
                    aboutToBecomeVisibleFragment.onMightGainVisibility();
                    aboutToBecomeVisibleFragment.setActionBarHeight(actionBarHeight);
                }
            }
            if (posToRight < mViewPagerAdapter.getCount()) {
                ViewPageableFragment aboutToBecomeVisibleFragment = (ViewPageableFragment) mViewPagerAdapter.getItem(posToRight);
                if (aboutToBecomeVisibleFragment != null) {
                    aboutToBecomeVisibleFragment.onMightGainVisibility();
                    aboutToBecomeVisibleFragment.setActionBarHeight(actionBarHeight);
                }
            }

        }
    }
    /**
     * The title comes from the page at previousVisiblePage once the drawer list has rows. The bar
     * is hidden only on the player page when the hide preference is set: position 0 with the
     * preference on hides it, while position 2 shows it regardless. When the bar is shown with a
     * measured height above 0, that height updates actionBarHeight.
     */
    private void refreshActionBarVisibility() {
        int position = previousVisiblePage;
        final SherlockFragmentActivity thisActivity = (SherlockFragmentActivity) mContext;
        ActionBar bar = thisActivity.getSupportActionBar();

        if (navigationDrawerListAdapter.getCount() > 0) {
            bar.setTitle(((ViewPageableFragment) mViewPagerAdapter.getItem(position)).getTitle());
        }

        boolean actionbarVisibleOnPlayingScreen = !settings.getBoolean("display_hide_actionbar_playing", false);
        boolean actionBarVisible = position > 0 | actionbarVisibleOnPlayingScreen;

        setActionBarVisible(actionBarVisible, false);
        if (actionBarVisible) {
            final int currentBarHeight = bar.getHeight();
            if (currentBarHeight > 0) {
                actionBarHeight = currentBarHeight;
            }
        }

        // Records whether the player runs fullscreen, based on the preference alone and not on the
        // current page.
        UsageStats.setGlobalParameter("fullscreenPlayer", actionbarVisibleOnPlayingScreen? "no" :"fullscreen");
    }

    /**
     * With premium and a created lock, the lock is held only when wanted and the keep-screen-on
     * preference is set, and released otherwise. Without premium a held lock is released, so
     * losing premium turns it off at the next resume or pause. Exceptions from the lock are
     * printed and ignored.
     */
    private void checkScreenOn(boolean wantScreenOn) {

        // Only acquire the WAKE LOCK for PREMIUM users

        if (screenWakeLock != null
                && AccessManager.hasAccess(AccessManager.Access.PREMIUM)) {

            final boolean canForceScreenOn = settings.getBoolean("display_keep_screen_on", false);

            boolean setScreenOn = wantScreenOn && canForceScreenOn;
            Log.v("TabActivityV2.checkScreenOn", "setScreenOn = " + setScreenOn);

            try {
                if (setScreenOn) {
                    if (!screenWakeLock.isHeld()) {
                        screenWakeLock.acquire();
                    }
                } else {
                    if (screenWakeLock.isHeld()) {
                        screenWakeLock.release();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (screenWakeLock != null && screenWakeLock.isHeld()) {
            screenWakeLock.release();
        }
    }

    /**
     * Listens for the configuration-changed action carrying the premium-access category. Access is
     * re-read on each broadcast rather than taken from the intent, and pages are shown or hidden
     * to match.
     */
    public void registerResponseReceivers(Context context) {
        final IntentFilter premiumAccessChangedFilter = new IntentFilter("com.pridevel.radioapp.CONFIGURATION_CHANGED");
        premiumAccessChangedFilter.addCategory("AccessManager_PremiumAccessChanged");

        premiumAccessChangedBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v("TabActivityV2.registerResponseReceivers(...).new BroadcastReceiver() {...}.onReceive", "PREMIUM_ACCESS_CHANGED_ACTION");
                final boolean hasPremiumAccess = AccessManager.hasAccess(AccessManager.Access.PREMIUM);
                if (hasPremiumAccess) {
                    Log.v("TabActivityV2.registerResponseReceivers(...).new BroadcastReceiver() {...}.onReceive", "Has Premium access");
                    // show "favorites" section
                    mViewPagerAdapter.setPageVisibility("favorites", true);
                } else {
                    Log.v("TabActivityV2.registerResponseReceivers(...).new BroadcastReceiver() {...}.onReceive", "NO Premium access");
                    // hide "search" and "favorites" sections
                    mViewPagerAdapter.setPageVisibility("search", false);
                    mViewPagerAdapter.setPageVisibility("favorites", false);
                }
                // we might add/remove the upgrade nag item, so refresh.
                invalidateOptionsMenu();
            }
        };
        context.registerReceiver(premiumAccessChangedBroadcastReceiver, premiumAccessChangedFilter);
    }

    public void unregisterResponseReceivers(Context context) {
        // The receiver is null until the init Runnable registers it, so an activity destroyed
        // before initialization unregisters nothing.
        if (premiumAccessChangedBroadcastReceiver != null) {
            context.unregisterReceiver(premiumAccessChangedBroadcastReceiver);
        }
    }
    /**
     * Records each fragment that reports its view under its nickname and binds it to its page.
     * Fragments with a null nickname are ignored, and a later report with the same nickname
     * replaces the earlier reference.
     */
    @Override
    public void onViewPageableFragmentCreateView(ViewPageableFragment fragment) {
        String fragmentNickname = fragment.getNickname();
        Log.v("TabActivityV2.onViewPageableFragmentCreateView", "Received onViewPageableFragmentCreateView from fragment, nickname=" + fragmentNickname);
        Log.v("TabActivityV2.onViewPageableFragmentCreateView", "Fragment getTag=" + fragment.getTag());
        if (fragmentNickname != null) {
            viewPagerFragments.put(fragmentNickname, new WeakReference<ViewPageableFragment>(fragment));
            if (mViewPagerAdapter != null) {
                mViewPagerAdapter.setPageFragment(fragment, fragmentNickname);
            }
        }
    }
    /**
     * Registered with the adapter by the init Runnable. It re-checks the drawer row at the pager's
     * current item and refreshes the drawer list, and its null checks let it do nothing if called
     * before those views exist.
     */
    private class VisiblePagesCallback implements HideableViewPagerAdapter.VisiblePagesCallback {
        @Override
        public void callback() {
            if (mViewPager != null && mDrawerListView != null && navigationDrawerListAdapter != null) {
                final int position = mViewPager.getCurrentItem();

                mDrawerListView.setItemChecked(position, true);
                navigationDrawerListAdapter.notifyDataSetChanged();
            }
        }
    }
}
