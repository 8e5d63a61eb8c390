/*
 * Shared base activity: it installs the layout's toolbar as the action bar, builds the main
 * options menu and runs its actions through App's static services. Menu items change with the
 * purchase state, consent availability and whether the current source is the local playlist. A
 * forced playlist reload is queued on App's sequential executor, while an EPG refresh runs
 * directly. showFeedbackDialog sends the confirm dialog's result to openStoreListing. onDestroy
 * dismisses any UiHelper dialog before the activity goes away.
 */
package com.valsano.ppremote.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.valsano.ppremote.App;
import com.valsano.ppremote.R;
import com.valsano.ppremote.ui.settings.SettingsActivity;

import ads.AdManager;
import app.billing.BillingManager;
import com.google.android.gms.cast.framework.CastButtonFactory;
import dialogs.DialogsKt;
import app.playlist.SequentialExecutor;
import util.AppUtils;

/**
 * Shared base for screens: toolbar setup, the main menu and its actions, and the store-listing
 * feedback dialog.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    /**
     * Clears the image cache of the current source before the forced reload. It is run as the
     * PLAYLIST_UPDATE sequential task.
     */
    private static void refreshData() {
        // The source id is read when the queued task runs, not when it was queued, so it belongs
        // to the source that is current at run time.
        ImageLoader.getInstance().clearCache(App.getCurrentSource().sourceId);
        App.getActivePlaylistManager().reloadPlaylist(true);
    }

    /**
     * Only OK opens the listing. The market: URI is tried first; if no app handles it, the web
     * listing opens instead.
     */
    private void openStoreListing(UiHelper.ResultListener.DialogResult result) {
        if (result == UiHelper.ResultListener.DialogResult.OK) {
            String appPackageName = getPackageName();
            Log.d(TAG, "Goto app: " + appPackageName);
            try {
                // If no app handles the market: scheme, startActivity throws
                // ActivityNotFoundException, and the catch below opens the https listing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    /**
     * A root screen gets no up arrow here; MainActivity sets up its own drawer toggle.
     */
    protected void setupContentView(int layoutId, boolean isRootMainMenu) {
        setContentView(layoutId);
        Window w = getWindow();
        // ContextCompat resolves the colour resource against this context.
        w.setNavigationBarColor(ContextCompat.getColor(this, R.color.background));
        // The layout must contain a Toolbar with id toolbar. setSupportActionBar makes it the
        // action bar that getSupportActionBar returns below.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !isRootMainMenu) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void recreateActivity() {
        // recreate destroys and rebuilds this activity, so onDestroy runs and dismisses any
        // UiHelper dialog.
        this.recreate();
    }

    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the title is dropped and nothing else happens.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * thankYou picks one of three string pairs. With true it uses thank_you, rate_it_details and
     * yes_sure; with false it uses leave_feedback, leave_feedback_details and feedback. OK leads
     * to the same store listing either way.
     */
    protected void showFeedbackDialog(boolean thankYou) {
        String title = AppUtils.getString(thankYou ? R.string.thank_you : R.string.leave_feedback);
        String message = AppUtils.getString(thankYou ? R.string.rate_it_details : R.string.leave_feedback_details);
        String okLabel = AppUtils.getString(thankYou ? R.string.yes_sure : R.string.feedback);
        // The method reference acts as the UiHelper.ResultListener. A CANCEL result, including
        // back press, reaches openStoreListing and does nothing.
        DialogsKt.showConfirmDialog(this, title, message, okLabel, this::openStoreListing);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog left open through UiHelper before this activity goes away.
        UiHelper.dismissDialog();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated after the superclass call, then individual items are shown, hidden
        // or disabled below.
        menuInflater.inflate(R.menu.menu_main, menu);

        // Manage menu items display according to status
        menu.findItem(R.id.action_full_version).setVisible(!App.getSettingsStore().isFullVersionPurchased());
        // Consent is offered only in the ad-supported version and only when a consent form is
        // available.
        menu.findItem(R.id.action_ads_consent).setVisible(!App.getSettingsStore().isFullVersionPurchased() && AdManager.isConsentFormAvailable(this));
        if (App.isLocalPlaylistSource()) {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.action_cast);
        }
        // The cast item is always present. It is enabled, and its route button set up, only for
        // the local playlist source.
        menu.findItem(R.id.action_cast).setEnabled(App.isLocalPlaylistSource());

        // Returning true lets the menu be displayed.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // called when the user selects a menu item

        switch (item.getItemId()) {
            case android.R.id.home: // Android's cocept of Active Menu Back Button
                // In MainActivity the drawer toggle handles home before this point.
                onBackPressed();
                return true;
            case R.id.action_ads_consent:
                // getInstance can give null. In that case the item is consumed and no form is
                // shown.
                AdManager adManager = AdManager.getInstance();
                if (adManager != null) {
                    // findViewById gives null when this screen's layout has no admob_banner view,
                    // and that null is passed on as is.
                    AdView adView = findViewById(R.id.admob_banner);
                    adManager.showConsentForm(this, adView);
                }
                return true;
            case R.id.action_select_server: // select PP server from discovered list
            {
                App.startSourceDiscovery(true);
                return true;
            }
            case R.id.action_full_version: // purchase the full version
            {
                BillingManager billingManager = App.getIabManager();
                if (billingManager != null) {
                    // The product id string full_version is passed to the billing manager together
                    // with this activity.
                    billingManager.buyProduct(this, "full_version");
                } else {
                    // Without a billing manager the purchase item only logs and still counts as
                    // handled.
                    Log.e(TAG, "onOptionsItemSelected: IabMgr is null.");
                }
                return true;
            }
            case R.id.action_force_plist_refresh: // reload channels list
            {
                // Offline, a remote playlist cannot be reloaded and stops after the toast. A local
                // one continues.
                if (!App.isNetworkConnected()) {
                    UiHelper.showToastResource(this, R.string.no_network_connection);
                    // For example, offline with hasNonFileLocalPlists() true, the code shows the
                    // toast and returns. With it false, it shows the toast and the reload below
                    // still runs.
                    if (App.getSettingsStore().hasNonFileLocalPlists()) {
                        return true;
                    }
                }
                // Nothing is queued while sequential tasks are pending, so forced reloads don't
                // stack.
                if (App.hasSequentialTasks()) {
                    return true;
                }
                // The list is cleared at once; the reload then runs as a sequential task.
                App.getActivePlaylistManager().clearPlaylist();
                // The reload is queued under the PLAYLIST_UPDATE task id, and refreshData runs it
                // later.
                App.executeSequential(BaseActivity::refreshData, SequentialExecutor.TaskId.PLAYLIST_UPDATE);
                return true;
            }
            case R.id.action_force_epg_refresh: // reload EPGs only
            {
                // EPG always needs the network, whatever the playlist type.
                if (!App.isNetworkConnected()) {
                    UiHelper.showToastResource(this, R.string.no_network_connection);
                    return true;
                }
                if (App.hasSequentialTasks()) {
                    return true;
                }

                // Unlike the playlist reload, the EPG is cleared and refreshed here directly, not
                // through executeSequential. The pending-task check above only keeps it from
                // starting while queued work runs.
                App.getActivePlaylistManager().clearEpg();
                App.getActivePlaylistManager().refreshEpg();
                return true;
            }
            case R.id.action_settings: // adjust application settings
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                return true;
        }

        // Ids not handled above go to the superclass handler.
        return super.onOptionsItemSelected(item);
    }
}
