/*
 * Drives the main screen: a two-page tab pager (all items and favorites), a side drawer listing
 * playlist groups, a search field and a bottom panel controller. Filter text and the chosen group
 * go out through the PlaylistNotifier singleton, and the group is also stored in the settings
 * store. Listeners registered in onCreate and removed in onDestroy bring source-state and playlist
 * events back in. A state change updates the title, panel mode and group list, and may reload the
 * playlist or refresh the EPG. A billing callback can recreate the activity once the full version
 * turns purchased.
 */
package com.valsano.ppremote.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.valsano.ppremote.App;
import com.valsano.ppremote.R;

import java.util.ArrayList;
import java.util.Collection;

import ads.AdManager;
import app.billing.BillingManager;
import app.cache.ProgramCache;
import source.PlaylistChange;
import app.ui.panel.BottomPanelController;
import app.playlist.PlaylistItem;
import app.playlist.PlaylistNotifier;
import app.playlist.PlaylistNotifier.ChangeType;
import util.AppUtils;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Both listeners are kept in fields so onDestroy can remove the very instances that onCreate
     * registered.
     */
    private PlaylistNotifier.PlaylistListener playlistListener = null;
    private PlaylistNotifier.DataListener sourceListener = null;
    private BottomPanelController contentController;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ViewPager viewPager;
    private SearchView searchView;
    /**
     * Raw adapter of group-name strings; auto-notify is turned off in setupSideDrawer, so
     * refreshSideList sends a single notifyDataSetChanged after clear and addAll.
     */
    private ArrayAdapter sideListAdapter;
    private TabsAdapter tabsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Billing is started before any views exist; its callback may call recreateActivity, so it
        // must not rely on fields set later in onCreate.
        App.initIabManager(this::onProductsUpdated);

        setupContentView(R.layout.main_activity, true);

        // Must run before selectPlaylist below, which writes the first tab title through
        // tabsAdapter created here.
        setupViews();

        if (playlistListener == null)
            playlistListener = createPlaylistListener();
        PlaylistNotifier.getInstance().addPlaylistListener(playlistListener);

        if (sourceListener == null)
            sourceListener = createSourceListener();
        PlaylistNotifier.getInstance().addDataListener(sourceListener);

        updateTitle(App.getCurrentSource());
        // Re-applies the stored group: it sets the first tab title and posts the group to the
        // notifier again, so pages start on the saved selection.
        selectPlaylist(App.getSettingsStore().getPlaylistGroup());

        AdView adView = findViewById(R.id.admob_banner);
        // The banner is hidden for buyers; otherwise it is loaded only when AdManager returns an
        // instance, and stays empty if it returns null.
        if (App.getSettingsStore().isFullVersionPurchased()) {
            Log.d(TAG, "hide ads");
            adView.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "show ads");
            AdManager adManager = AdManager.getInstance();
            if (adManager != null) {
                adManager.loadBanner(this, adView);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (playlistListener != null)
            PlaylistNotifier.getInstance().removePlaylistListener(playlistListener);
        if (sourceListener != null)
            PlaylistNotifier.getInstance().removeDataListener(sourceListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // The panel controller is torn down on every pause and refreshed in onResume, so these two
        // calls must stay paired.
        contentController.onDestroy();
        App.onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        App.onActivityResumed(this);
        // Clears any query and posts an empty filter, so the lists come back unfiltered after
        // returning; this does nothing until onCreateOptionsMenu has set searchView.
        resetSearchView();
        contentController.refresh();
        contentController.setShown(App.getCurrentSource().connected);
        if (App.isLocalPlaylistSource()) {
            checkNetworkRefresh();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    /**
     * Three independent steps: warn when offline while playlist or EPG URLs changed; reload local
     * playlists when they changed and either the network is up or every local playlist is a file;
     * refresh the EPG when online.
     */
    private void checkNetworkRefresh() {
        if (!App.isNetworkConnected() && (App.getSettingsStore().isLocalPlistChanged() || App.getSettingsStore().isLastEpgUrlChanged())) {
            UiHelper.showToastResource(this, R.string.no_network_connection);
        }
        // Current URLs are saved before the forced reload, so the reload works on the newly saved
        // set.
        if ((App.isNetworkConnected() || !App.getSettingsStore().hasNonFileLocalPlists()) && App.getSettingsStore().isLocalPlistChanged()) {
            App.getSettingsStore().saveLastLocalPlistUrls();
            App.getActivePlaylistManager().reloadPlaylist(true);
        }
        if (App.isNetworkConnected()) {
            long time = 0;
            // A changed EPG URL refreshes at once; otherwise refreshes are throttled to one per
            // ten minutes: with a stored next time of now+5 min it returns, and with an earlier
            // time it stores now+10 min and refreshes.
            if (App.getSettingsStore().isLastEpgUrlChanged()) {
                App.getSettingsStore().saveLastEpgUrl();
            } else {
                time = AppUtils.now();
                if (App.getSettingsStore().getEpgNextRefreshTime() > time) {
                    return;
                }
                App.getSettingsStore().setCurrentEpgNextRefreshTime(time + AppUtils.minutesToMillis(10));
            }
            App.getActivePlaylistManager().refreshEpg();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state after the
        // activity state is restored.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        if (searchView == null) {
            // Returning false keeps the menu from being shown when the search item has no action
            // view.
            return false;
        }

        if (searchManager != null)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setIconifiedByDefault(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String searchStr) {
                // Every keystroke updates the filter; an emptied field also collapses the search
                // view.
                PlaylistNotifier.getInstance().postFilterChanged(searchStr);
                if (searchStr.isEmpty()) {
                    // The reset is posted so it runs after this callback returns rather than from
                    // inside the listener it would trigger again.
                    searchView.post(this::clearSearch);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String searchStr) {
                PlaylistNotifier.getInstance().postFilterChanged(searchStr);
                // Dropping focus ends editing; the filter is already posted.
                searchView.clearFocus();
                return true;
            }

            private void clearSearch() {
                resetSearchView();
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home click first; otherwise BaseActivity would handle home
        // as back.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        resetSearchView();
        // Back first returns to the first tab; only from the first tab does the default back
        // handling run.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(0, true);
        } else {
            super.onBackPressed();
        }
    }

    private void resetSearchView() {
        Log.e(TAG, "resetSearchView");
        if (searchView != null)
        {
            searchView.setQuery("", true);
            searchView.setIconified(true);
            PlaylistNotifier.getInstance().postFilterChanged("");
        }
    }

    private void selectPlaylist(String playlist) {
        // Example: null or "" gives the default tab title and stores null; "Sports" is shown and
        // stored as is; a name equal to the localized tab title is shown but stored and posted as
        // null, meaning no group.
        String title = playlist == null || playlist.isEmpty() ? AppUtils.getString(R.string.playlist_tab) : playlist;
        this.tabsAdapter.setPageTitle(0, title);
        if (playlist != null && playlist.equals(AppUtils.getString(R.string.playlist_tab)))
            playlist = null;
        App.getSettingsStore().setPlaylistGroup(playlist);
        PlaylistNotifier.getInstance().postGroupSelected(playlist);
    }

    private void refreshSideList() {
        if (sideListAdapter != null) {
            sideListAdapter.clear();
            sideListAdapter.addAll(ProgramCache.getInstance().getPlaylistGroups());
            sideListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Example: empty server name shows the offline text; a local source shows the bare name; a
     * remote, disconnected "Living room" shows "off: Living room". The info argument is read only
     * when a server name exists.
     */
    private void updateTitle(PlaylistChange info) {
        String title = App.getSettingsStore().getSelectedServerName();
        if (AppUtils.isEmpty(title))
            title = AppUtils.getString(R.string.tv_offline);
        else if (info.isLocal) {
            setActionBarTitle(title);
            return;
        } else
            title = (info.connected ? "" : "off: ") + title;
        setActionBarTitle(title);
    }

    /**
     * Falls back to no group when the stored group is not among the cached groups, so call it
     * after the cache and side list are refreshed.
     */
    private void validateSelectedPlaylist() {
        String groupName = App.getSettingsStore().getPlaylistGroup();
        if (groupName == null)
            return; // no group selected, so no fallback needed

        ArrayList<String> groups = ProgramCache.getInstance().getPlaylistGroups();
        for (String group : groups) {
            if (AppUtils.isEqual(groupName, group))
                return;
        }
        // the stored group is not available
        selectPlaylist(null);
    }

    private void setupSideDrawer() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // The adapter starts empty; refreshSideList fills it from ProgramCache.
        ArrayList<String> groups = new ArrayList<>();
        sideListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, groups);
        sideListAdapter.setNotifyOnChange(false);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                resetSearchView();
                invalidateOptionsMenu();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);

        ListView sideList = findViewById(R.id.side_list);
        sideList.setAdapter(sideListAdapter);
        sideList.setOnItemClickListener(this::onSideItemClick);
    }

    private void setupViews() {
        tabsAdapter = new TabsAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.content);
        viewPager.setAdapter(tabsAdapter);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        CoordinatorLayout rootContainer = findViewById(R.id.root_container);
        // This is the same R.id.content view as the pager, so the panel controller manages the
        // pager.
        View contentView = rootContainer.findViewById(R.id.content);
        contentController = new BottomPanelController(rootContainer, contentView);
        contentController.setMode(App.isLocalPlaylistSource() ? BottomPanelController.PanelMode.LOCAL_PLAYLIST : BottomPanelController.PanelMode.PP_REMOTE);
        contentController.setShown(App.getCurrentSource().connected);

        setupSideDrawer();
        refreshSideList();

        // The flag is cleared before the dialog is shown, so the feedback prompt appears once per
        // purchase.
        if (App.getSettingsStore().isFullVersionJustPurchased()) {
            App.getSettingsStore().clearFullVersionJustPurchased();
            showFeedbackDialog(true);
        }
    }

    private void onSideItemClick(AdapterView parent, View view, int position, long id) {
        drawerLayout.closeDrawer(Gravity.START);
        resetSearchView();
        // Items are the group-name strings added by refreshSideList.
        selectPlaylist((String) sideListAdapter.getItem(position));
    }

    private void onStateChanged(PlaylistChange info) {

        invalidateOptionsMenu();
        contentController.setMode(info.isLocal ? BottomPanelController.PanelMode.LOCAL_PLAYLIST : BottomPanelController.PanelMode.PP_REMOTE);
        contentController.setShown(info.connected);
        updateTitle(info);

        // Groups are invalidated first so selectPlaylist, refreshSideList and
        // validateSelectedPlaylist all see the new source's groups; validation runs last so a
        // stored group missing from the new list falls back to none.
        ProgramCache.getInstance().invalidateGroups();
        selectPlaylist(App.getSettingsStore().getPlaylistGroup());
        refreshSideList();
        validateSelectedPlaylist();

        if (App.isLocalPlaylistSource()) {
            UiHelper.showToastResource(MainActivity.this, info.connected ? R.string.chromecast_connected : R.string.chromecast_disconnected);
            checkNetworkRefresh();

        } else {
            if (info.connected) {
                int storedVersion = App.getSettingsStore().getPlaylistSyncVersion();
                // Example: server version 4 with stored 3 forces a reload; stored 4 or higher does
                // not; server 2 with stored 1 also forces one.
                boolean forceReload = info.serverVersion > storedVersion && 4 > storedVersion;
                App.getActivePlaylistManager().reloadPlaylist(forceReload);
                // Favorites are requested only while no favorites checksum is stored (negative).
                if (App.getSettingsStore().getFavoritesChecksum() < 0) {
                    App.getActivePlaylistManager().requestFavorites();
                } else {
                    Log.d(TAG, "Favorites are already requested.");
                }
            }
            if (!App.isLocalPlaylistSource() && info.connected && info.serverVersion < 4) {
                // remind about an outdated server once every six state changes
                int reminderCount = App.getSettingsStore().getPpVerRequiredReminderCount();
                // Trace: count 0 shows the toast and stores 1; counts 1 to 5 step up to 6
                // silently; at 6 the toast shows and 1 is stored again.
                if (reminderCount == 0 || reminderCount > 5) {
                    UiHelper.showToast(this, String.format(AppUtils.getString(R.string.need_server_version), AppUtils.getString(R.string.pp_version)));
                    reminderCount = 0;
                }
                App.getSettingsStore().setPpVerRequiredReminderCount(reminderCount + 1);
            }
        }
    }

    /**
     * Only a purchased "full_version" product changes state, and only from false to true; the
     * activity is recreated just when that flip happens, so ads and layout are rebuilt for the
     * buyer.
     */
    private void onProductsUpdated(Collection<BillingManager.Product> products) {
        Log.d(TAG, "initBilling: products update received");
        boolean wasPurchaseEnabled = App.getSettingsStore().isFullVersionPurchased();
        for (BillingManager.Product product : products) {
            if (product.productId.equals("full_version") && product.purchased) {
                App.getSettingsStore().setFullVersionPurchased(true);
            }
        }
        if (wasPurchaseEnabled != App.getSettingsStore().isFullVersionPurchased()) {
            Log.d(TAG, "initBilling: app purchased - refresh activity");
            recreateActivity();
        }
    }

    private PlaylistNotifier.DataListener createSourceListener() {
        return this::onStateChanged;
    }

    /**
     * Item changes rebuild the side list from the current cache, while a finished sync first
     * invalidates cached groups; both then check that the selected group still exists.
     */
    private PlaylistNotifier.PlaylistListener createPlaylistListener() {
        return new PlaylistNotifier.PlaylistListener() {
            @Override
            public void onItemChanged(PlaylistItem item, ChangeType changeType) {
                refreshSideList();
                validateSelectedPlaylist();
            }

            @Override
            public void onSyncDone() {
                ProgramCache.getInstance().invalidateGroups();
                refreshSideList();
                validateSelectedPlaylist();
            }

            // Group, filter and list updates are handled by the pages, not here.
            @Override
            public void onGroupSelected(String group) {}
            @Override
            public void onFilterChanged(String filter) {}

            @Override
            public void onItemsUpdated(ArrayList list) {}
        };
    }

    /**
     * Two fixed pages; only page 0's title changes, through setPageTitle, and notifyDataSetChanged
     * lets the linked TabLayout pick up the new text.
     */
    private static class TabsAdapter extends FragmentPagerAdapter {
        private static final int PAGE_COUNT = 2;
        private final ArrayList<String> titles;

        TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            titles = new ArrayList<>(PAGE_COUNT);
            titles.add(0, AppUtils.getString(R.string.playlist_tab));
            titles.add(1, AppUtils.getString(R.string.favorites_tab));
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            PlaylistFragment.FeedType type;
            // Any position other than 1 maps to the all-items feed.
            switch (position) {
                default:
                case 0: type = PlaylistFragment.FeedType.ALL; break;
                case 1: type = PlaylistFragment.FeedType.FAVORITES; break;
            }
            return PlaylistFragment.newInstance(type);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside the titles list get a null title instead of an exception.
            return (position < titles.size()) ? titles.get(position) : null;
        }

        void setPageTitle(int position, String title) {
            // Out-of-range positions are ignored, so no title is added beyond the two pages.
            if (position < titles.size()) {
                titles.set(position, title);
                notifyDataSetChanged();
            }
        }

    }
}
