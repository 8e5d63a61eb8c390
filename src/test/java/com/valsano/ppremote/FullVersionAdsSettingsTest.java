/*
 * Follows the paid full version from loading the product's price through a purchase, its
 * acknowledgement and the one-time thank-you dialog, together with the ad banner and consent menu
 * that the purchase switches off. It then walks the settings screens that edit a local playlist
 * URL and the Preferences flags behind all of this. Billing and ad activity is observed only
 * through log lines counted by logs() under their tags, so setUp clears ShadowLog first. The
 * direct BillingManager test feeds it Purchase objects built by reflection with their private
 * fields set, each paired with a d_2 from ok().
 */
package com.valsano.ppremote;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.d_2;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.valsano.ppremote.ui.EpgActivity;
import com.valsano.ppremote.ui.MainActivity;
import com.valsano.ppremote.ui.settings.EditUrlPreference;
import com.valsano.ppremote.ui.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.billing.BillingManager;
import app.playlist.Preferences;

import androidx.compose.ui.test.AssertionsKt;

import static androidx.compose.ui.test.ActionsKt.performClick;
import static androidx.compose.ui.test.FiltersKt.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings screens, the full version purchase, ads banner and consent. */
@RunWith(RobolectricTestRunner.class)
public class FullVersionAdsSettingsTest {
    /**
     * Finds the thank-you dialog's Compose nodes in the activities that the tests build
     * themselves.
     */
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    @Before
    public void setUp() {
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Counts this tag's log entries whose message contains part. The match is on a substring, so a
     * bare "acknowledgePurchase" counts every acknowledge line.
     */
    static int logs(String tag, String part) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(part)) n++;
        return n;
    }

    /**
     * True only for a visible AdView holding exactly one child, a TextView whose text is "Ad".
     */
    static boolean bannerShown(android.app.Activity a) {
        AdView banner = a.findViewById(R.id.admob_banner);
        return banner.getVisibility() == View.VISIBLE && banner.getChildCount() == 1
                && ((TextView) banner.getChildAt(0)).getText().toString().equals("Ad");
    }

    /**
     * Returns the visibility of an options-menu item as the activity's shadow holds it.
     */
    static boolean visible(android.app.Activity a, int item) {
        return shadowOf(a).getOptionsMenu().findItem(item).isVisible();
    }

    @Test
    public void unpaidUntilBoughtThenNoBannerAndThankYouOnceOpeningTheStore() throws Exception {
        ActivityController<MainActivity> c = LocalSourceTest.startLocal();
        MainActivity a = c.get();
        // Product details are polled for up to 5 s, and the price is read only once they are set.
        assertTrue(TestSupport.waitFor(() -> App.getIabManager().getProduct("full_version").details != null, 5000));
        assertEquals("US$4.99", App.getIabManager().getProduct("full_version").price);
        assertTrue(bannerShown(a));
        assertTrue(visible(a, R.id.action_full_version));

        // Both screens offer the purchase. Each click starts a billing flow that ends without
        // payment, which gives two matching log lines.
        shadowOf(a).clickMenuItem(R.id.action_full_version);
        EpgActivity epg = Robolectric.buildActivity(EpgActivity.class).setup().get();
        assertTrue(bannerShown(epg));
        shadowOf(epg).clickMenuItem(R.id.action_full_version);
        // The condition never holds, so this waits the full 300 ms for the flows to log.
        TestSupport.waitFor(() -> false, 300);
        assertEquals(2, logs("BillingStandIn", "launchBillingFlow [full_version]: no payment"));
        assertFalse(App.getSettingsStore().isFullVersionPurchased());
        assertTrue(bannerShown(a));
        assertTrue(visible(a, R.id.action_full_version));

        // After markProductBoughtForTest, the test polls for the stored flag and for exactly one
        // acknowledge line for the product's token.
        a_2.markProductBoughtForTest(a, "full_version");
        assertTrue(TestSupport.waitFor(() -> App.getSettingsStore().isFullVersionPurchased(), 5000));
        assertTrue(TestSupport.waitFor(() -> logs("BillingStandIn", "acknowledgePurchase stand-in-token-full_version-1: acknowledged") == 1, 5000));
        // The controller now holds a new MainActivity, so the purchase recreated the screen. The
        // new screen has no banner, shows neither menu entry, and has already consumed the
        // just-purchased flag.
        MainActivity bought = c.get();
        assertTrue(bought != a);
        assertEquals(View.GONE, bought.findViewById(R.id.admob_banner).getVisibility());
        assertFalse(visible(bought, R.id.action_full_version));
        assertFalse(visible(bought, R.id.action_ads_consent));
        assertFalse(App.getSettingsStore().isFullVersionJustPurchased());

        // The thank-you dialog: OK opens the store listing, on the web when no store app is there.
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).checkActivities(true);
        // With activity checks on, an intent that nothing resolves fails at startActivity.
        // Registering a handler only for this web listing makes it the one intent that can start.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valsano.ppremote"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(bought.getPackageManager()).addResolveInfoForIntent(web, browser);
        // hasText with substring and ignoreCase both false matches the whole label exactly, and
        // the unmerged tree is searched.
        performClick(compose.onNode(hasText(bought.getString(R.string.yes_sure), false, false), true));
        compose.waitForIdle();
        assertEquals(web.getData(), shadowOf(bought).getNextStartedActivity().getData());

        // After recreation no button with that label exists, so the thank-you dialog is not shown
        // again.
        c.recreate();
        AssertionsKt.assertCountEquals(compose.onAllNodes(hasText(bought.getString(R.string.yes_sure), false, false), true), 0);
    }

    @Test
    public void consentChoiceIsStoredAndBannerReloaded() throws Exception {
        MainActivity a = LocalSourceTest.startLocal().get();
        assertTrue(bannerShown(a));
        assertTrue(visible(a, R.id.action_ads_consent));
        assertEquals(ConsentStatus.UNKNOWN, App.getSettingsStore().getAdsConsentStatus());
        // This is the baseline of non-personalised banner loads made during start-up, so only the
        // reload caused below is measured.
        int loads = logs("AdViewStandIn", "banner loaded, non-personalised");

        shadowOf(a).clickMenuItem(R.id.action_ads_consent);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the consent list stores NON_PERSONALIZED and reloads the banner once more in
        // that mode. Item 0, used below, stores PERSONALIZED and gives the first personalised
        // load.
        shadowOf(form).clickOnItem(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, App.getSettingsStore().getAdsConsentStatus());
        assertEquals(loads + 1, logs("AdViewStandIn", "banner loaded, non-personalised"));

        shadowOf(a).clickMenuItem(R.id.action_ads_consent);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(ConsentStatus.PERSONALIZED, App.getSettingsStore().getAdsConsentStatus());
        assertEquals(1, logs("AdViewStandIn", "banner loaded, personalised"));
    }

    /**
     * Returns the preference fragment currently in R.id.content; callers idle the main looper
     * first when a click has just replaced it.
     */
    static PreferenceFragmentCompat shownFragment(SettingsActivity s) {
        TestSupport.waitFor(() -> true, 0);
        return (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void settingsScreensEditPlaylistUrlAndReloadOnReturn() throws Exception {
        // Two one-channel playlists: the second replaces the first in slot 1, and its channel name
        // proves that the reload happened.
        File first = File.createTempFile("first", ".m3u");
        Files.write(first.toPath(), "#EXTINF:-1,First\nhttp://127.0.0.1:1/1.ts\n".getBytes(StandardCharsets.UTF_8));
        File second = File.createTempFile("second", ".m3u");
        Files.write(second.toPath(), "#EXTINF:-1,Second\nhttp://127.0.0.1:1/2.ts\n".getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> c = LocalSourceTest.startLocal(first.toURI().toString());
        MainActivity a = c.get();
        assertTrue(TestSupport.waitFor(() -> TestSupport.titles(TestSupport.list(a, 0)).equals(List.of("First")), 10000));

        shadowOf(a).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Pausing and stopping the main screen mimics leaving it for settings, and the settings
        // activity is built from the exact intent that the menu click started.
        c.pause().stop();
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity s = sc.get();
        PreferenceFragmentCompat root = shownFragment(s);
        // Keys from slot 1 and slot 5, the shared EPG and archive options, and the server and list
        // options must all be reachable from the root screen.
        for (String key : new String[]{"local_plist_url1", "local_plist_url5", "local_plist_enabled1", "local_plist_enabled5",
                "local_plist_epg", "local_plist_epg_shift", "local_plist_archive_type1", "local_plist_archive_manual_config1",
                "ppr_server_addresses", "plist_sort_mode", "plist_show_id", "ppr_play_with_player_chooser"}) {
            assertNotNull(key, root.findPreference(key));
        }

        root.findPreference("local_plist_screen1").performClick();
        // Idling the main looper lets the fragment transaction for the nested screen run before
        // the screen is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PreferenceFragmentCompat screen = shownFragment(s);
        assertEquals("local_plist_screen1", screen.getPreferenceScreen().getKey());
        EditUrlPreference url = screen.findPreference("local_plist_url1");
        assertEquals(first.toURI().toString(), url.getSummary().toString());

        // A blank entry clears the slot, and the summary falls back to the default hint. Padded
        // text is stored trimmed in the preference, in its summary and in the settings store.
        editUrl(s, url, " ");
        assertEquals(a.getString(R.string.local_plist_url_summary), url.getSummary().toString());
        editUrl(s, url, "  " + second.toURI() + "  ");
        assertEquals(second.toURI().toString(), url.getUrl());
        assertEquals(second.toURI().toString(), url.getSummary().toString());
        assertEquals(second.toURI().toString(), App.getSettingsStore().getLocalPlists().get("1"));

        // Leaving the settings posts sync-done; back on the main screen the changed URL reloads.
        sc.pause().stop();
        // Restarting the main screen picks up the changed slot, so its list reloads with the
        // second playlist's channel.
        c.restart().resume();
        assertTrue(TestSupport.waitFor(() -> TestSupport.titles(TestSupport.list(a, 0)).equals(List.of("Second")), 10000));

    }

    /**
     * Opens the URL preference's dialog, types text into its R.id.url field and presses the
     * positive button. Idling before and after lets the dialog fragment appear and the save run.
     * When several dialog fragments exist, the last one found is used.
     */
    static void editUrl(SettingsActivity s, EditUrlPreference url, String text) {
        url.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = null;
        for (Fragment f : s.getSupportFragmentManager().getFragments()) if (f instanceof DialogFragment) dialog = (DialogFragment) f;
        androidx.appcompat.app.AlertDialog shown = (androidx.appcompat.app.AlertDialog) dialog.getDialog();
        ((EditText) shown.findViewById(R.id.url)).setText(text);
        shown.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Builds a Purchase for full_version through its private three-string constructor, then forces
     * its state and acknowledged fields. The token records both, so state 1 not acknowledged gives
     * token-1false.
     */
    static Purchase purchase(int state, boolean acknowledged) throws Exception {
        Constructor<Purchase> make = Purchase.class.getDeclaredConstructor(String.class, String.class, String.class);
        make.setAccessible(true);
        Purchase p = make.newInstance("full_version", "inapp", "token-" + state + acknowledged);
        set(p, "state", state);
        set(p, "acknowledged", acknowledged);
        return p;
    }

    /**
     * Looks the field up on the object's own class only, not on its superclasses.
     */
    static void set(Object o, String field, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Builds a d_2 through its private int constructor with argument 0, the form that every
     * purchase update in these tests is passed with.
     */
    static d_2 ok() throws Exception {
        Constructor<d_2> make = d_2.class.getDeclaredConstructor(int.class);
        make.setAccessible(true);
        return make.newInstance(0);
    }

    @Test
    public void onlyPurchasedStateCountsAndOnlyUnacknowledgedGetAcknowledged() throws Exception {
        // The products listener does nothing; the test reads getProduct directly.
        BillingManager billing = new BillingManager(ApplicationProvider.getApplicationContext(), products -> { });
        // State 2 leaves the product unpurchased, while state 1 marks it purchased whether or not
        // it was acknowledged.
        billing.a(ok(), List.of(purchase(2, false)));
        assertFalse(billing.getProduct("full_version").purchased);
        billing.a(ok(), List.of(purchase(1, true)));
        assertTrue(billing.getProduct("full_version").purchased);
        // A 200 ms wait with no acknowledge line shows that an already acknowledged purchase is
        // not acknowledged again.
        TestSupport.waitFor(() -> false, 200);
        assertEquals(0, logs("BillingStandIn", "acknowledgePurchase"));
        // An unacknowledged state-1 purchase is acknowledged with its own token.
        billing.a(ok(), List.of(purchase(1, false)));
        assertTrue(TestSupport.waitFor(() -> logs("BillingStandIn", "acknowledgePurchase token-1false") == 1, 5000));
    }

    @Test
    public void justPurchasedFlagAndConsentStatusRoundTrip() {
        Preferences store = App.getSettingsStore();
        // The just-purchased flag rises only when the purchase turns from false to true. A
        // repeated true after clearing leaves it down, and it rises again after a false.
        store.setFullVersionPurchased(true);
        assertTrue(store.isFullVersionJustPurchased());
        store.clearFullVersionJustPurchased();
        store.setFullVersionPurchased(true);
        assertFalse(store.isFullVersionJustPurchased());
        store.setFullVersionPurchased(false);
        assertFalse(store.isFullVersionPurchased());
        store.setFullVersionPurchased(true);
        assertTrue(store.isFullVersionJustPurchased());

        store.setAdsConsentStatus(ConsentStatus.NON_PERSONALIZED);
        assertEquals(ConsentStatus.NON_PERSONALIZED, store.getAdsConsentStatus());
        // An unknown name written straight into the shared_data file reads back as UNKNOWN rather
        // than failing.
        ApplicationProvider.getApplicationContext().getSharedPreferences("com.valsano.ppremote.shared_data", 0)
                .edit().putString("ads_consent_status", "bogus").commit();
        assertEquals(ConsentStatus.UNKNOWN, store.getAdsConsentStatus());
    }
}
