/*
 * Shows the programme guide for one playlist item. createIntent packs the title, source id, item
 * id and archive flag into extras; onCreate reads them back, sets the title and builds the
 * EpgFragment, the ad banner and the bottom panel. The panel follows App's current source: local
 * or PP remote mode, shown only while that source reports connected. It is updated from
 * source-change events and again on every resume. Pause and resume are reported to App, which uses
 * them to connect or to schedule an idle disconnect.
 */
package com.valsano.ppremote.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.ads.AdView;
import com.valsano.ppremote.App;
import com.valsano.ppremote.R;
import com.valsano.ppremote.ui.settings.SettingsActivity;

import ads.AdManager;
import app.billing.BillingManager;
import com.google.android.gms.cast.framework.CastButtonFactory;

import epg.EpgFragment;

import app.ui.panel.BottomPanelController;

import app.playlist.PlaylistItem;
import app.playlist.PlaylistNotifier;

import source.PlaylistChange;

import util.AppUtils;

public class EpgActivity extends BaseActivity
{
    private static final String logTag = EpgActivity.class.getSimpleName();

    /**
     * These defaults stay in force when the launching intent has no extras, and they are passed
     * unchanged to EpgFragment.
     */
    private int itemId = -1;
    private String sourceId = "";
    private boolean isArchiveMode = false;
    private BottomPanelController panelController;
    private PlaylistNotifier.DataListener sourceListener = null;

    /**
     * The extra keys here must match those read in onCreate. In archive mode the title gets the
     * archive string appended in parentheses.
     */
    public static Intent createIntent(Context context, PlaylistItem item, boolean isArchiveMode)
    {
        Intent intent = new Intent(context, EpgActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", item.title);
        bundle.putString("sourceId", item.sourceId);
        bundle.putInt("itemId", item.id);
        bundle.putBoolean("isArchiveMode", isArchiveMode);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Subscribe to source change notifications
     */
    private void bindSourceListener()
    {
        // The listener is built once and kept in a field, so onDestroy can remove the same
        // instance that was added.
        if (sourceListener == null)
        {
            sourceListener = new PlaylistNotifier.DataListener()
            {
                @Override
                public void onDataEvent(PlaylistChange change)
                {
                    // source is changed, refresh display
                    invalidateOptionsMenu();

                    // switch panel mode (local playlist or playlist proxy)
                    panelController.setMode(change.isLocal ? BottomPanelController.PanelMode.LOCAL_PLAYLIST : BottomPanelController.PanelMode.PP_REMOTE);
                    // The panel is shown only while the newly selected source reports itself
                    // connected.
                    panelController.setShown(change.connected);
                }
            };
        }

        PlaylistNotifier.getInstance().addDataListener(sourceListener);
    }

    private void setupViews()
    {
        setupContentView(R.layout.epg_activity, false);

        // replace, rather than add, leaves exactly one EpgFragment in the content container even
        // when the activity is recreated.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, EpgFragment.newInstance(sourceId, itemId, isArchiveMode))
                .commit();

        AdView adView = findViewById(R.id.admob_banner);

        // Ads appear only without the full-version purchase. If AdManager has no instance, the
        // banner stays visible but nothing is loaded into it.
        if (!App.getSettingsStore().isFullVersionPurchased())
        {
            adView.setVisibility(View.VISIBLE);
            AdManager adManager = AdManager.getInstance();
            if (adManager != null)
                adManager.loadBanner(this, adView);
        }
        else
        {
            adView.setVisibility(View.GONE);
        }

        // bottom panel
        CoordinatorLayout container = findViewById(R.id.root_container);
        // The panel is attached to the root CoordinatorLayout and placed alongside the fragment's
        // content view.
        this.panelController = new BottomPanelController(container, container.findViewById(R.id.content));
        // The initial mode and visibility use the same rule as the source listener, but they read
        // App's current source directly.
        panelController.setMode(App.isLocalPlaylistSource() ? BottomPanelController.PanelMode.LOCAL_PLAYLIST : BottomPanelController.PanelMode.PP_REMOTE);
        panelController.setShown(App.getCurrentSource().connected);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String channelTitle = AppUtils.getString(R.string.epg);

        // get args
        Bundle extras = getIntent().getExtras();
        // Without extras, the title stays the generic EPG string and the fields keep their
        // defaults.
        if (extras != null)
        {
            channelTitle = extras.getString("title");
            sourceId = extras.getString("sourceId");
            itemId = extras.getInt("itemId");
            isArchiveMode = extras.getBoolean("isArchiveMode");
        }

        // For example, channel "News" in archive mode gets the title "News (" + archive string +
        // ")".
        setTitle(isArchiveMode ? (channelTitle + " (" + AppUtils.getString(R.string.archive) + ")") : channelTitle);
        setupViews();
        bindSourceListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.epg_menu, menu);
        // The purchase entry is hidden once the full version has been bought.
        menu.findItem(R.id.action_full_version).setVisible(!App.getSettingsStore().isFullVersionPurchased());

        // The cast button is wired only for a local playlist source. For a PP remote source the
        // item is also disabled below.
        if (App.isLocalPlaylistSource())
        {
            // cast button for local playlist only
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.action_cast);
        }

        // cast is disabled for PPR source
        menu.findItem(R.id.action_cast).setEnabled(App.isLocalPlaylistSource());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        else if (id == R.id.action_full_version)
        {
            // The billing manager exists only after App.initIabManager has run. Without it, the
            // tap only logs an error but is still reported as handled.
            BillingManager iabMgr = App.getIabManager();

            if (iabMgr != null)
                iabMgr.buyProduct(EpgActivity.this, "full_version");
            else
                Log.e(logTag, "onOptionsItemSelected: IabMgr is null.");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        Log.d(logTag, "onPause " + toString());
        super.onPause();

        panelController.onDestroy();
        // App acts only if this is still its current activity: it clears that activity and
        // schedules a disconnect after 1000 ms, unless a resume cancels it.
        App.onActivityPaused(this);
    }

    @Override
    protected void onResume()
    {
        Log.d(logTag, "onResume " + toString());

        super.onResume();
        // Must run before the panel is updated: for a local source it refreshes connected, which
        // setShown reads below.
        App.onActivityResumed(this);

        // refresh source indicator
        panelController.refresh();
        panelController.setShown(App.getCurrentSource().connected);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(logTag, "onStart " + toString());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(logTag, "onStop " + toString());
    }

    @Override
    protected void onDestroy()
    {
        // Removing the listener stops later source changes from updating the panel of this
        // destroyed activity.
        if (sourceListener != null)
            PlaylistNotifier.getInstance().removeDataListener(sourceListener);
        super.onDestroy();
    }
}
