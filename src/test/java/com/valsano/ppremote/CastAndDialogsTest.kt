/*
 * Drives a local M3U source through a cast session on the main screen, checking that channel
 * clicks and the second set of panel buttons become remote media commands only while the session
 * lasts. It then exercises the Compose text-input and confirm dialogs on an EpgActivity. The
 * dialog tests read results through the callbacks they pass in, and they compare the content
 * view's child count to see the dialog leave. TestSupport.reset runs after every test.
 */
package com.valsano.ppremote

import android.app.Application
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.cast.framework.CastContext
import com.valsano.ppremote.ui.EpgActivity
import com.valsano.ppremote.ui.UiHelper
import connection.PlaylistConnection
import dialogs.showConfirmDialog
import dialogs.showTextInputDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import source.PlaylistChange
import java.io.File

/** Chromecast for the local source, and the Compose dialogs of server discovery and the full version. */
@RunWith(RobolectricTestRunner::class)
class CastAndDialogsTest {
    /**
     * An empty rule starts no activity of its own; it finds Compose nodes in whatever window the
     * tests have opened, including the dialogs added to EpgActivity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = TestSupport.reset()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun castSessionPlaysLocalChannelsAndTakesPanelButtons() {
        val m3u = File.createTempFile("cast", ".m3u")
        // The group-title and tvg-logo attributes here come back below as the cast subtitle and
        // image URL.
        m3u.writeText("#EXTM3U\n#EXTINF:-1 group-title=\"News\" tvg-logo=\"http://127.0.0.1:1/a.png\",Channel A\nhttp://127.0.0.1:1/a.ts\n")
        val controller = LocalSourceTest.startLocal(m3u.toURI().toString())
        val main = controller.get()
        // The row is polled for up to 10 s, because the cast checks below need the channel list
        // filled.
        assertTrue(TestSupport.waitFor({ TestSupport.row(TestSupport.list(main, 0), "Channel A") != null }, 10000))
        val cast = shadowOf(main).optionsMenu.findItem(R.id.action_cast)
        assertTrue(cast.isEnabled)
        assertTrue(cast.actionView != null)

        val session = CastContext.getSharedInstance(app).sessionManager.startSession("Living room TV")
        // The source is checked only after the connected toast shows that the app saw the new
        // session.
        assertTrue(TestSupport.waitFor({ ShadowToast.showedToast(app.getString(R.string.chromecast_connected)) }, 5000))
        assertTrue(App.getCurrentSource().connected)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.player_bottom_panel)!!.visibility)

        // While casting, a channel click starts no player activity and loads the stream on the
        // remote client instead.
        TestSupport.row(TestSupport.list(main, 0), "Channel A").performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        val client = session.remoteMediaClient
        val media = client.mediaInfo
        assertEquals(listOf("http://127.0.0.1:1/a.ts", "Channel A", "News", "http://127.0.0.1:1/a.png"),
            listOf(media.url, media.title, media.subtitle, media.imageUrl))

        // Each action adds at most one command. Play/pause gives pause after the autoplay load,
        // and stop and back both give stop. Each volume hold ending in ACTION_UP moves the volume
        // by 0.10, so up then down gives 0.60 then 0.50. Mute gives mute on. The final "ok" adds
        // nothing, which leaves seven entries counting the load.
        main.findViewById<View>(R.id.btn_play_pause2)!!.performClick()
        main.findViewById<View>(R.id.btn_stop2)!!.performClick()
        main.findViewById<View>(R.id.btn_back2)!!.performClick()
        RemoteSourceTest.hold(main.findViewById(R.id.btn_volume_up2), 0, MotionEvent.ACTION_UP)
        RemoteSourceTest.hold(main.findViewById(R.id.btn_volume_down2), 0, MotionEvent.ACTION_UP)
        main.findViewById<View>(R.id.btn_mute2)!!.performClick()
        App.getActivePlaylistManager().sendCommand("ok")
        assertEquals(listOf("load http://127.0.0.1:1/a.ts autoplay=true", "pause", "stop", "stop",
            "volume 0.60", "volume 0.50", "mute on"), client.commands)

        CastContext.getSharedInstance(app).sessionManager.endCurrentSession()
        // Ending the session must hide the panel and drop the connection, so a later volumeUp
        // leaves the client's command count at seven.
        assertTrue(TestSupport.waitFor({ ShadowToast.showedToast(app.getString(R.string.chromecast_disconnected)) }, 5000))
        assertFalse(App.getCurrentSource().connected)
        assertEquals(View.GONE, main.findViewById<View>(R.id.player_bottom_panel)!!.visibility)
        val connection: PlaylistConnection = App.getPhoneController()
        assertFalse(connection.isConnected)
        connection.volumeUp()
        assertEquals(7, client.commands.size)
    }

    private fun dialogHost(): EpgActivity {
        // The local source is set before the activity is built, so it starts with a source in
        // place; setup() runs it to the resumed state.
        App.setCurrentSource(PlaylistChange.fromName("Local"))
        return Robolectric.buildActivity(EpgActivity::class.java).setup().get()
    }

    @Test
    fun textInputDialogPassesTrimmedTextOrNothingAndGoes() {
        val activity = dialogHost()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // This is the content view's child count before any dialog; an equal count afterwards
        // shows the dialog's view was removed.
        val views = content.childCount
        val entered = mutableListOf<String>()
        var dismissed = 0

        showTextInputDialog(activity, "Playlist", "Enter the URL", { entered.add(it) }, { dismissed++ })
        compose.onNodeWithText("Enter the URL").assertExists()
        // Padded input must reach the callback trimmed.
        compose.onNode(hasSetTextAction()).performTextInput("  http://x/list.m3u  ")
        compose.onNodeWithText(app.getString(R.string.ok)).performClick()
        compose.waitForIdle()
        assertEquals(listOf("http://x/list.m3u"), entered)
        assertEquals(views, content.childCount)

        // Cancel calls the dismiss callback once and passes nothing to the text callback, whatever
        // was typed.
        showTextInputDialog(activity, "Playlist", "Enter the URL", { entered.add(it) }, { dismissed++ })
        compose.onNode(hasSetTextAction()).performTextInput("ignored")
        compose.onNodeWithText(app.getString(R.string.cancel)).performClick()
        compose.waitForIdle()
        assertEquals(1, dismissed)
        assertEquals(1, entered.size)
        assertEquals(views, content.childCount)
    }

    @Test
    fun confirmDialogReportsOkOrCancel() {
        val activity = dialogHost()
        val results = mutableListOf<UiHelper.ResultListener.DialogResult>()
        showConfirmDialog(activity, "Thank you", "Rate it?", "Sure") { results.add(it) }
        compose.onNodeWithText("Rate it?").assertExists()
        compose.onNodeWithText("Sure").performClick()
        compose.waitForIdle()
        // With a null label the positive button falls back to the OK string, and pressing cancel
        // reports CANCEL.
        showConfirmDialog(activity, "Thank you", "Rate it?", null) { results.add(it) }
        compose.onNodeWithText(app.getString(R.string.ok)).assertExists()
        compose.onNodeWithText(app.getString(R.string.cancel)).performClick()
        compose.waitForIdle()
        assertEquals(listOf(UiHelper.ResultListener.DialogResult.OK, UiHelper.ResultListener.DialogResult.CANCEL), results)
    }
}
