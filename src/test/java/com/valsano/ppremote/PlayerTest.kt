/*
 * Robolectric tests for the built-in player and for handing media to other apps, using WAV clips
 * generated on the fly, one-entry local m3u playlists and a loopback HTTP server. tapClip goes
 * through MainActivity, so the player is started from the same intent the app builds when a row is
 * tapped. The helpers advance the main looper in 20 ms steps until a label appears, find the
 * bottom icon buttons by their place before the lock button, and read PlayerActivity's private
 * trackSelector and player fields by reflection. Most checks pair a Compose label with the
 * matching ExoPlayer, PlayerView or track selector state.
 */
package com.valsano.ppremote

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import app.playlist.Catchup
import app.playlist.Favorite
import app.playlist.Programme
import app.playlist.PlaylistItem
import com.valsano.ppremote.ui.player.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.sin

/** The built-in player and "Play with". */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * An empty rule launches no activity. Activities come from Robolectric.buildActivity, and the
     * rule only finds Compose nodes on whatever is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = TestSupport.reset()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** A short PCM WAV clip. */
    private fun wav(seconds: Int): File {
        // Mono 16-bit PCM at 8000 Hz makes 16000 bytes per second. For example, seconds = 4 gives
        // n = 32000 samples and 64000 data bytes after the 44-byte header.
        val rate = 8000
        val n = rate * seconds
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the file length minus 8 (36 + data). The 16-byte fmt chunk holds PCM
        // format 1, 1 channel, the rate, a byte rate of rate * 2, a block align of 2 and 16 bits
        // per sample. The data chunk header carries the sample byte count.
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray()).put("fmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2)
        // A step of 0.3 rad per sample gives about 21 samples per cycle. An amplitude of 8000
        // stays inside the Short range, so toShort never wraps.
        for (i in 0 until n) b.putShort((sin(i * 0.3) * 8000).toInt().toShort())
        return File.createTempFile("clip", ".wav").apply { writeBytes(b.array()) }
    }

    /** Lets the player run for a while of looper time. */
    private fun run(ms: Long) {
        // Each step idles the main looper for 20 ms and then sleeps 2 ms of real time, so threads
        // outside the looper also get time to move on. For example, ms = 100 makes 5 steps.
        var t = 0L
        while (t < ms) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
            t += 20
        }
    }

    /** Lets the player run until the condition holds, for 20 s of looper time at most. */
    private fun runUntil(done: () -> Boolean) {
        // The timeout passes silently after 1000 steps of 20 ms. Callers assert afterwards, as
        // runUntilShown does with assertExists.
        var t = 0L
        while (!done() && t < 20000) {
            run(20)
            t += 20
        }
    }

    /** Lets the player run until the text is shown. */
    private fun runUntilShown(text: String) {
        // fetchSemanticsNodes returns an empty list instead of throwing while the text is absent,
        // so it can be polled.
        runUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).assertExists()
    }

    private fun buttons() = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    /** The three icon buttons before the lock: aspect ratio, audio, subtitles. */
    private fun bottomButton(offset: Int) = buttons().fetchSemanticsNodes().let { nodes ->
        val lock = nodes.indexOfFirst {
            it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.contains("Fullscreen Lock")
        }
        // This queries again rather than reusing the fetched nodes, because they are plain
        // snapshots and a click needs a node interaction.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[lock - offset]
    }

    /**
     * This reads the private field by its exact name, so renaming it in PlayerActivity breaks the
     * lookup.
     */
    private fun trackSelector(a: PlayerActivity) =
        PlayerActivity::class.java.getDeclaredField("trackSelector").apply { isAccessible = true }.get(a) as DefaultTrackSelector

    /**
     * player$delegate is the backing field of a property delegated to Compose state. Its value is
     * the current ExoPlayer, and !! fails if none has been created yet.
     */
    @Suppress("UNCHECKED_CAST")
    private fun player(a: PlayerActivity) = (PlayerActivity::class.java.getDeclaredField("player\$delegate")
        .apply { isAccessible = true }.get(a) as androidx.compose.runtime.MutableState<androidx.media3.exoplayer.ExoPlayer?>).value!!

    /**
     * This does a depth-first search of the view tree and returns the first PlayerView, or null.
     */
    private fun playerView(v: View): PlayerView? = when (v) {
        is PlayerView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { playerView(v.getChildAt(it)) }
        else -> null
    }

    /** A local playlist with one clip; the tap on its row starts the player. */
    private fun tapClip(clip: File): Pair<Intent, com.valsano.ppremote.ui.MainActivity> {
        val m3u = File.createTempFile("clips", ".m3u")
        // The playlist has one entry, titled Clip in group Clips, that points at the clip's file
        // URI.
        m3u.writeText("#EXTM3U\n#EXTINF:-1 group-title=\"Clips\",Clip\n${Uri.fromFile(clip)}\n")
        val controller = LocalSourceTest.startLocal(Uri.fromFile(m3u).toString())
        val main = controller.get()
        // The row appears only after the local playlist has loaded, so the test waits up to 10 s.
        assertTrue(TestSupport.waitFor({ TestSupport.row(TestSupport.list(main, 0), "Clip") != null }, 10000))
        TestSupport.row(TestSupport.list(main, 0), "Clip").performClick()
        controller.pause()
        // The tap starts PlayerActivity, so the next started activity is the player intent. The
        // main activity is returned so its favourites list can be checked.
        return shadowOf(app).nextStartedActivity to main
    }

    @Test
    fun tapPlaysClipInPlayerWithControlsTracksLockAndFavourite() {
        val clip = wav(4)
        val (intent, main) = tapClip(clip)
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(Uri.fromFile(clip).toString(), intent.getStringExtra("uri"))
        val a = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        compose.onNodeWithText("Clip").assertExists()
        // The 4 s clip reaching "00:04 / 00:04" means playback ran to the end.
        runUntilShown("00:04 / 00:04")

        // Ended: the play overlay is shown; play rewinds and plays, and at the end it shows again.
        val withOverlay = buttons().fetchSemanticsNodes().size
        buttons()[withOverlay - 1].performClick()
        assertTrue(player(a).playWhenReady)
        // Play after the end rewinds, so the position is back near 0.
        assertTrue(player(a).currentPosition < 1000)
        runUntilShown("00:04 / 00:04")
        assertEquals(withOverlay, buttons().fetchSemanticsNodes().size)

        // The slider value 0.5 of a 4000 ms clip seeks to 2000 ms, shown as 00:02. The position
        // may differ by up to 100 ms.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.onNodeWithText("00:02 / 00:04").assertExists()
        assertEquals(2000.0, player(a).currentPosition.toDouble(), 100.0)

        bottomButton(3).performClick()
        for (name in listOf("Fit", "16:9", "4:3", "21:9")) compose.onNodeWithText(name).assertExists()
        compose.onNodeWithText("Zoom").performClick()
        compose.waitForIdle()
        // Choosing Zoom from the aspect ratio menu sets the PlayerView resize mode.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView(a.window.decorView)!!.resizeMode)
        Espresso.pressBack()
        compose.waitForIdle()

        bottomButton(2).performClick()
        compose.onNodeWithText("No Audio").performClick()
        compose.waitForIdle()
        // "No Audio" disables the whole audio track type in the selector parameters.
        assertTrue(trackSelector(a).parameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO))
        bottomButton(2).performClick()
        compose.onNodeWithText("Track 1").performClick()
        compose.waitForIdle()
        // Picking "Track 1" clears that disable and records the choice as an audio override.
        assertFalse(trackSelector(a).parameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO))
        assertTrue(trackSelector(a).parameters.overrides.values.any { it.type == C.TRACK_TYPE_AUDIO })
        bottomButton(1).performClick()
        // A WAV clip has no text tracks, so the subtitle menu offers only "No Subtitles".
        compose.onAllNodesWithText("No Subtitles").assertCountEquals(1)
        compose.onAllNodesWithText("Track", substring = true).assertCountEquals(0)
        compose.onNodeWithText("No Subtitles").performClick()
        compose.waitForIdle()
        assertTrue(trackSelector(a).parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))

        compose.onNodeWithContentDescription("Fullscreen Lock").performClick()
        // The lock toggles between sensor landscape and an unspecified orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        compose.onNodeWithContentDescription("Fullscreen Lock").performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)

        // The clip is item 1 of the local source.
        val item = PlaylistItem.findItem(LocalSourceTest.LOCAL, 1)
        compose.onNodeWithContentDescription("Favorite").performClick()
        // Tab 1 of the main activity lists favourites. It updates asynchronously, so the test
        // waits for the count.
        assertTrue(TestSupport.waitFor({ TestSupport.list(main, 1).adapter!!.itemCount == 1 }, 5000))
        assertTrue(Favorite.isFavorite(item))
        compose.onNodeWithContentDescription("Favorite").performClick()
        assertTrue(TestSupport.waitFor({ TestSupport.list(main, 1).adapter!!.itemCount == 0 }, 5000))
    }

    /** Serves a WAV stream over http that sends its first 5 seconds and then stalls until released. */
    private fun stallingStream(release: CountDownLatch): HttpServer {
        // The handler writes the 44-byte header plus 5 s of samples (5 * 16000 bytes) and then
        // blocks on the latch, so the player gets data but never reaches the end. Length 0 in
        // sendResponseHeaders means a chunked body of unknown length.
        val wav = wav(60).readBytes()
        // Port 0 takes a free port, which is read back through http.address.port.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.write(wav, 0, 44 + 5 * 16000)
            ex.responseBody.flush()
            release.await()
            ex.close()
        }
        http.start()
        return http
    }

    @Test
    fun viewIntentPlaysAndUnplayableUrlShowsCantPlayAndFinishes() {
        // A stream that stalls while playing: the overlay stays with the controls, as pause.
        val release = CountDownLatch(1)
        val http = stallingStream(release)
        val live = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java)
            .putExtra("uri", "http://127.0.0.1:${http.address.port}/live.wav")).setup()
        val exo = player(live.get())
        // The wait ends once the player is ready or has moved, which happens while the stream is
        // still blocked.
        runUntil { exo.playbackState == Player.STATE_READY || exo.currentPosition > 0L }
        // While the stream stalls, the last button acts as pause, so playWhenReady turns off.
        buttons().onLast().performClick()
        assertFalse(exo.playWhenReady)
        // Counting down first lets the blocked handler close its exchange before the server stops.
        release.countDown()
        live.pause().stop().destroy()
        http.stop(0)

        val clip = wav(1)
        // A plain VIEW intent carries no title, so the player shows the file path as the title.
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/*")
            .setClass(app, PlayerActivity::class.java)
        Robolectric.buildActivity(PlayerActivity::class.java, view).setup()
        compose.onNodeWithText(clip.path).assertExists()
        runUntilShown("00:01 / 00:01")

        // With neither a uri extra nor data, the player has nothing to open and shows the
        // can't-play message.
        val none = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java)).setup()
        runUntilShown(app.getString(R.string.player_cant_play))
        none.pause().stop().destroy()

        val bad = Intent(app, PlayerActivity::class.java).putExtra("uri", "file:///no/such/stream.ts").putExtra("title", "Bad")
        val a = Robolectric.buildActivity(PlayerActivity::class.java, bad).setup().get()
        runUntilShown(app.getString(R.string.player_cant_play))
        // After a failed open the activity finishes itself.
        assertTrue(a.isFinishing)
    }

    @Test
    fun playWithOffersChooserWithMediaExtrasOrNoAppToast() {
        val (_, main) = tapClip(wav(1))
        // The started-activity queue is consumed here, so the next one read is the chooser.
        shadowOf(app).nextStartedActivity
        val row = TestSupport.row(TestSupport.list(main, 0), "Clip")
        LocalSourceTest.itemMenu(main, row, R.string.play_with)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, target.action)
        assertEquals("video/*", target.type)
        val id = app.getString(R.string.app_id)
        val url = PlaylistItem.findItem(LocalSourceTest.LOCAL, 1).mediaUrlHash
        assertEquals(url, target.data.toString())
        assertEquals("Clip", target.getStringExtra("$id.MediaTitle"))
        assertEquals(url, target.getStringExtra("$id.MediaOrigUrl"))
        assertEquals(-1L, target.getLongExtra("$id.PlayPos", 0))

        // With activity checks on, Robolectric throws when no activity resolves an intent, so
        // "Play with" shows the no-app toast instead.
        shadowOf(app).checkActivities(true)
        LocalSourceTest.itemMenu(main, row, R.string.play_with)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_app_to_play)))
    }

    @Test
    fun externalPlayerGetsPlainViewIntentWithEpgAndArchiveExtrasWithoutChooser() {
        val programme = Programme().apply {
            title = "Show"; category = "Category"; description = "About the show"; start = 1000; end = 5000
        }
        // In Kotlin, ${'$'}{start} yields the literal text ${start}, which is passed through
        // unchanged as ArchiveSource.
        assertTrue(App.startExternalPlayer("http://s/a.ts?utc=1", "http://s/a.ts", "Chan", programme, 42,
            Catchup("append", "?utc=${'$'}{start}"), false))
        // The next started activity is the VIEW intent itself, not a chooser. Its data is the
        // first URL argument.
        val intent = shadowOf(app).nextStartedActivity
        val id = app.getString(R.string.app_id)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://s/a.ts?utc=1", intent.data.toString())
        // The EPG fields travel as one-element arrays, and start 1000 and end 5000 arrive as
        // longs. PlayPos carries the 42 passed in.
        assertEquals(listOf("Show", "Category", "About the show"), listOf("EpgTitle", "EpgCategory", "EpgDescription")
            .map { intent.getStringArrayExtra("$id.$it")!!.single() })
        assertEquals(listOf(1000L, 5000L), listOf("EpgStart", "EpgStop").map { intent.getLongArrayExtra("$id.$it")!!.single() })
        assertEquals(42L, intent.getLongExtra("$id.PlayPos", 0))
        assertEquals("append", intent.getStringExtra("$id.ArchiveType"))
        assertEquals("?utc=${'$'}{start}", intent.getStringExtra("$id.ArchiveSource"))
    }
}
