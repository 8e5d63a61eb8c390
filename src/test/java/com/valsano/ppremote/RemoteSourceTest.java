package com.valsano.ppremote;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.valsano.ppremote.ui.EpgActivity;
import com.valsano.ppremote.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.playlist.PlaylistItem;
import ppserver.PpServer;

import static androidx.compose.ui.test.FiltersKt.hasSetTextAction;
import static androidx.compose.ui.test.FiltersKt.hasText;
import static androidx.compose.ui.test.ActionsKt.performClick;
import static androidx.compose.ui.test.TextActionsKt.performTextInput;
import static com.valsano.ppremote.TestSupport.assertEntries;
import static com.valsano.ppremote.TestSupport.list;
import static com.valsano.ppremote.TestSupport.row;
import static com.valsano.ppremote.TestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PP server source, from the app's start, against the PP server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteSourceTest {
    /**
     * Given to the server as its id. The tests expect it as the selected server's sourceId and use
     * it to look up synced items.
     */
    static final String UUID = "3f6c2a0e-8b1d-4e57-9a3c-5d2e7f10b4a6";

    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    /**
     * This stays null in tests that start no server, so tearDown stops it only when set.
     */
    PpServer server;

    @Before
    public void setUp() {
        // commit writes synchronously, so the address is in place before any activity starts
        // discovery.
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit()
                .putString("ppr_server_addresses", "127.0.0.1").commit();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
        if (server != null) server.stop();
    }

    void startServer(int version) throws Exception {
        // The version number controls the app's behaviour. Version 3 triggers the reminder test,
        // and the others use 4.
        server = new PpServer("Den PC", UUID, version, new File("stubs/ppserver/data"));
        server.start();
    }

    static AlertDialog awaitChoiceDialog() {
        // The wait holds up to 10 s for the newest dialog to be a showing AlertDialog, since
        // discovery finishes asynchronously.
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Starts the app, picks the discovered server and waits for the synced list. */
    MainActivity connect(ActivityController<MainActivity> c) {
        AlertDialog d = awaitChoiceDialog();
        ListView lv = d.getListView();
        assertEquals("Den PC", lv.getAdapter().getItem(0));
        // Selecting the first entry and then pressing the positive button chooses Den PC.
        shadowOf(lv).performItemClick(0);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity a = c.get();
        // Four rows is the size of the served playlist, so a full sync has taken place.
        assertTrue(TestSupport.waitFor(() -> App.getCurrentSource().connected
                && list(a, 0).getAdapter().getItemCount() == 4, 10000));
        return a;
    }

    String title(MainActivity a) {
        // While disconnected, the title gains an "off: " prefix.
        return a.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void discoveryOffersServerRemembersItAndSelectServerAsksAgain() throws Exception {
        startServer(4);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        connect(c);
        // The chosen server is saved with its UUID and the host it answered from.
        assertEquals(UUID, App.getSettingsStore().getSelectedServer().sourceId);
        assertEquals("127.0.0.1", App.getSettingsStore().getSelectedServer().host);
        c.pause().stop().destroy();

        // Restart: the saved server is selected and connected without asking.
        TestSupport.reset();
        // Resetting the shadow's latest dialog makes the later assertNull see only dialogs created
        // after the restart.
        ShadowDialog.reset();
        ((App) ApplicationProvider.getApplicationContext()).onCreate();
        ActivityController<MainActivity> c2 = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestSupport.waitFor(() -> App.getCurrentSource().connected, 10000));
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(c2.get()).clickMenuItem(R.id.action_select_server);
        assertEquals("Den PC", awaitChoiceDialog().getListView().getAdapter().getItem(0));
    }

    @Test
    public void noServerAsksForPlaylistUrlWhichBecomesLocalPlaylist() {
        // No server is running, so discovery finds nothing and the app asks for an IPTV playlist
        // URL.
        Robolectric.buildActivity(MainActivity.class).setup();
        String title = util.AppUtils.getString(R.string.iptv_playlist);
        assertTrue(TestSupport.waitFor(() -> !compose.onAllNodes(hasText(title, false, false), true)
                .fetchSemanticsNodes(false, "").isEmpty(), 10000));
        // The typed URL has spaces around it, and it is stored trimmed.
        performTextInput(compose.onNode(hasSetTextAction(), true), " http://127.0.0.1:8080/list.m3u ");
        performClick(compose.onNode(hasText(util.AppUtils.getString(R.string.ok), false, false), true));
        compose.waitForIdle();

        assertEquals("http://127.0.0.1:8080/list.m3u", PreferenceManager.getDefaultSharedPreferences(
                ApplicationProvider.getApplicationContext()).getString("local_plist_url1", ""));
        assertTrue(App.isLocalPlaylistSource());
        assertTrue(App.getSettingsStore().getSelectedServer().isLocal);
    }

    @Test
    public void connectSyncsListsAndFollowsPauseAndResume() throws Exception {
        startServer(4);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = connect(c);
        // List 1 holds the two favourites from the server.
        assertTrue(TestSupport.waitFor(() -> list(a, 1).getAdapter().getItemCount() == 2, 10000));
        assertEquals("Den PC", title(a));
        View panel = a.findViewById(R.id.player_bottom_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());

        c.pause();
        // One second of looper time lets the pause take effect. After that, the connection drops,
        // the title turns to "off: …" and the remote panel hides.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(TestSupport.waitFor(() -> !App.getCurrentSource().connected && title(a).startsWith("off: "), 5000));
        assertEquals(View.GONE, panel.getVisibility());

        c.resume();
        assertTrue(TestSupport.waitFor(() -> App.getCurrentSource().connected && title(a).equals("Den PC"), 10000));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void oldServerGetsVersionReminderEverySixthStateChange() throws Exception {
        startServer(3);
        String reminder = String.format(util.AppUtils.getString(R.string.need_server_version),
                util.AppUtils.getString(R.string.pp_version));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        connect(c);
        assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast(reminder), 5000));
        // The first connection to a version 3 server shows the reminder and sets the counter to 1.
        assertEquals(1, App.getSettingsStore().getPpVerRequiredReminderCount());

        // Starting from 5, the next reconnect only raises the count to 6. The one after shows the
        // toast and resets it to 1, so the toast appears on every sixth connection.
        App.getSettingsStore().setPpVerRequiredReminderCount(5);
        ShadowToast.reset();
        c.pause();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        c.resume();
        assertTrue(TestSupport.waitFor(() -> App.getCurrentSource().connected, 10000));
        assertEquals(6, App.getSettingsStore().getPpVerRequiredReminderCount());
        assertFalse(ShadowToast.showedToast(reminder));

        c.pause();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        c.resume();
        assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast(reminder), 10000));
        assertEquals(1, App.getSettingsStore().getPpVerRequiredReminderCount());
    }

    @Test
    public void tapPlaysChannelOnServer() throws Exception {
        startServer(4);
        MainActivity a = connect(Robolectric.buildActivity(MainActivity.class).setup());
        // The server's own play count is read before the tap for comparison.
        int before = server.playedCount(2);
        View row = row(list(a, 0), "World Report");
        row.performClick();

        String line = server.awaitLine("ppr_play_req", 5000);
        // A row tap sends a play request for that item, with start, stop and position 0 and the
        // current playlist checksum. The server's count rises by one, and the stored playedNum
        // follows it.
        assertEquals("ppr_play_req item_id=2 start=0 stop=0 play_pos=0 checksum=" + server.playlistChecksum(), line);
        assertEquals(before + 1, server.playedCount(2));
        assertTrue(TestSupport.waitFor(() -> PlaylistItem.findItem(UUID, 2).playedNum == before + 1, 5000));
    }

    @Test
    public void panelButtonsSendRemoteCodes() throws Exception {
        startServer(4);
        MainActivity a = connect(Robolectric.buildActivity(MainActivity.class).setup());
        // Plain clicks send their codes in click order. btn_mute sends volume_mute.
        int[] clicks = {R.id.btn_ok, R.id.btn_left, R.id.btn_right, R.id.btn_mute, R.id.btn_play_pause,
                R.id.btn_stop, R.id.btn_back};
        for (int id : clicks) a.findViewById(id).performClick();
        // Long clicks add the _long codes. btn_back2 sends back_long.
        a.findViewById(R.id.btn_ok).performLongClick();
        a.findViewById(R.id.btn_back2).performLongClick();
        // Repeat buttons: a tap clicks once on release; held, they click at 180 ms, then from
        // 580 ms every 100 ms, and not again on release; a cancelled touch never clicks.
        hold(a.findViewById(R.id.btn_up), 0, MotionEvent.ACTION_UP);
        hold(a.findViewById(R.id.btn_down), 0, MotionEvent.ACTION_UP);
        hold(a.findViewById(R.id.btn_volume_down2), 0, MotionEvent.ACTION_UP);
        hold(a.findViewById(R.id.btn_up), 0, MotionEvent.ACTION_CANCEL);
        // Held for 400 ms, the button clicks once at 180 ms. The 580 ms repeat is never reached,
        // and release adds nothing.
        hold(a.findViewById(R.id.btn_volume_down2), 400, MotionEvent.ACTION_UP);
        // Held for 700 ms, the button clicks at 180, 580 and 680 ms, giving three volume_up codes.
        // These are the extra 3 lines after the expected list.
        hold(a.findViewById(R.id.btn_volume_up), 700, MotionEvent.ACTION_UP);

        String[] expected = {"ok", "left", "right", "volume_mute", "play_pause", "stop", "back", "ok_long",
                "back_long", "up", "down", "volume_down", "volume_down"};
        assertTrue(server.lines().toString(), TestSupport.waitFor(() -> server.lines().size() >= expected.length + 3, 5000));
        // A 500 ms pause lets late lines arrive. Any line past the expected list must then be
        // volume_up.
        TestSupport.waitFor(() -> false, 500);
        java.util.List<String> lines = server.lines();
        for (int i = 0; i < lines.size(); i++) {
            assertEquals("ppr_btn_click_req btn_code=" + (i < expected.length ? expected[i] : "volume_up"), lines.get(i));
        }
    }

    @Test
    public void guideAndIconsComeFromServer() throws Exception {
        startServer(4);
        MainActivity a = connect(Robolectric.buildActivity(MainActivity.class).setup());
        assertTrue(TestSupport.waitFor(() -> {
            View row = row(list(a, 0), "News 24");
            return row != null && row.findViewById(R.id.epg_title).getVisibility() == View.VISIBLE
                    && row.findViewById(R.id.icon).getVisibility() == View.VISIBLE;
        }, 10000));
        View row = row(list(a, 0), "News 24");
        assertEquals("News at Noon", ((TextView) row.findViewById(R.id.epg_title)).getText().toString());
        android.widget.ProgressBar progress = row.findViewById(R.id.epg_progress);
        // The programme lasts 60 minutes and is halfway through, with a margin of one minute on
        // each value.
        assertEquals(60 * 60000, progress.getMax(), 60000);
        assertEquals(30 * 60000, progress.getProgress(), 60000);
        // The icon is cached under its key red. Its file must match the served PNG byte for byte
        // in length.
        File icon = new File(app.playlist.UrlCache.cacheUrl("red", null));
        assertEquals(new File("stubs/ppserver/data/icons/red.png").length(), icon.length());

        PlaylistItem news = PlaylistItem.findItem(UUID, 1);
        // The flag changes which three programmes of item 1 the EPG intent lists.
        assertEntries(EpgActivity.createIntent(a, news, false), "News at Noon", "Sports Desk", "Evening Report");
        assertEntries(EpgActivity.createIntent(a, news, true), "Weather Hour", "Business Today", "Morning Headlines");

        // Another source: the open EPG screen drops this server's programmes.
        EpgActivity epg = Robolectric.buildActivity(EpgActivity.class, EpgActivity.createIntent(a, news, false)).setup().get();
        RecyclerView entries = epg.findViewById(R.id.play_list);
        assertTrue(TestSupport.waitFor(() -> entries.getAdapter().getItemCount() == 3, 5000));
        // After a switch to the local playlist source, the open EPG screen drops this server's
        // programmes.
        App.setCurrentSource(source.PlaylistChange.fromName(util.AppUtils.getString(R.string.local_plist_init_name)));
        assertTrue(TestSupport.waitFor(() -> entries.getAdapter().getItemCount() == 0, 5000));
    }

    static void hold(View button, int ms, int endAction) {
        // Both events share the down time. The end event is stamped ms later, and between them the
        // looper idles in 10 ms steps, so ms should be a multiple of 10. With ms = 0 the looper
        // does not advance at all.
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 0; i < ms; i += 10) shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, endAction, 0, 0, 0));
    }

}
