/*
 * Plays a single video with ExoPlayer behind a Compose overlay of controls. The media URI comes
 * either from a VIEW intent with a video MIME type or from string extras, which may also name a
 * playlist item for the favorite toggle. The player is built in onStart and released in onStop.
 * Its listener and a once-a-second polling coroutine write Compose state fields (playing,
 * buffering, progress, videoSize) that the composables read. Controls call back into the player,
 * and trackSelector applies audio and subtitle choices. Any control tap restarts a 5-second timer
 * that hides the bars.
 */
package com.valsano.ppremote.ui.player

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ScreenLockLandscape
import androidx.compose.material.icons.filled.ScreenRotationAlt
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.valsano.ppremote.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.playlist.Favorite
import app.playlist.PlaylistItem
import theme.AppTheme
import ui.PlayerIcon
import ui.WindowHelper
import util.AppUtils

@SuppressLint("UnsafeOptInUsageError")
class PlayerActivity : ComponentActivity() {
    /**
     * Mode is an AspectRatioFrameLayout resize mode; ratio is read only for RESIZE_MODE_FILL
     * entries, where PlayerScreen turns it into a Compose aspectRatio, so Fit and Zoom carry 0f.
     */
    data class AspectRatio(val name: String, val mode: Int, val ratio: Float)
    /**
     * One entry in a track menu. A null group with trackIndex -1 is the "No Audio"/"No Subtitles"
     * entry, which applyTrackSelection turns into disabling the whole track type.
     */
    data class Track(
        val type: Int,
        val label: String = "Unknown",
        val group: TrackGroup? = null,
        var selected: Boolean = false,
        val trackIndex: Int = -1
    )

    private val logTag = PlayerActivity::class.simpleName

    private var title = ""

    private var mediaUri: Uri? = null
    /**
     * Null before onStart and after onStop; PlayerUI composes the video only while it is set, and
     * the other callers use player?. so they do nothing while it is null.
     */
    private var player by mutableStateOf<ExoPlayer?>(null)
    private var controlsVisible by mutableStateOf(true)
    private var errorMessage by mutableStateOf("")
    private var buffering by mutableStateOf(false)
    private var playing by mutableStateOf(false)
    /**
     * Fraction of the duration played, nominally 0..1; written by the poll loop, the slider and
     * the STATE_ENDED handler.
     */
    private var progress by mutableFloatStateOf(0f)
    /**
     * Width and height in pixels, (0, 0) until the first onVideoSizeChanged; TopControls shows
     * only the height.
     */
    private var videoSize by mutableStateOf(Pair(0, 0))

    /**
     * Initialised only in onStart when mediaUri is non-null, so applyTrackSelection must not run
     * before that.
     */
    private lateinit var trackSelector: DefaultTrackSelector
    private var hideControlsJob: Job? = null
    private var progressJob: Job? = null

    /**
     * Indexed by aspectRatioMode; 7f / 3f is 21:9 reduced.
     */
    private val aspectRatios = arrayOf(
        AspectRatio("Fit", AspectRatioFrameLayout.RESIZE_MODE_FIT, 0f),
        AspectRatio("Zoom", AspectRatioFrameLayout.RESIZE_MODE_ZOOM, 0f),
        AspectRatio("16:9", AspectRatioFrameLayout.RESIZE_MODE_FILL, 16f / 9f),
        AspectRatio("4:3", AspectRatioFrameLayout.RESIZE_MODE_FILL, 4f / 3f),
        AspectRatio("21:9", AspectRatioFrameLayout.RESIZE_MODE_FILL, 7f / 3f)
    )
    /**
     * Index into aspectRatios; 0 starts playback in Fit.
     */
    var aspectRatioMode by mutableIntStateOf(0) // current mode

    /**
     * Read only to choose the lock icon.
     */
    private var fullScreenLocked by mutableStateOf(false)

    /**
     * Set only on the extras path when both sourceId and plItemId are given; non-null makes
     * TopControls show the favorite toggle.
     */
    private var playlistItem: PlaylistItem? = null

    private val textColor = Color.White

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A VIEW intent for a video supplies the URI in its data and the path is used as title;
        // any other launch reads the "uri" and "title" extras.
        if (intent.action == Intent.ACTION_VIEW && intent.type?.startsWith("video") == true) {
            mediaUri = intent.data; title = intent.data?.path ?: "Unknown Title"
        } else {
            mediaUri = intent.getStringExtra("uri")?.let { Uri.parse(it) }
            title = intent.getStringExtra("title") ?: "Unknown Title"

            val sourceId = intent.getStringExtra("sourceId")
            // -1 marks an absent extra, so the lookup runs only when both ids were supplied.
            val itemId = intent.getIntExtra("plItemId", -1)
            if (sourceId != null && itemId >= 0)
                playlistItem = PlaylistItem.findItem(sourceId, itemId)
        }

        WindowHelper.hideSystemUi(this)
        WindowHelper.applyEdgeToEdge(this)

        setContent {
            PlayerUI()
        }
    }

    /**
     * A fresh player is built on each start because onStop releases the old one. The listener is
     * attached before prepare so the first state changes reach the UI. The trailing Track carries
     * no group, so subtitles start disabled.
     */
    override fun onStart() {
        super.onStart()
        if (mediaUri != null) {
            trackSelector = DefaultTrackSelector(this)
            player = ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .build()
                .also { exo ->
                    addPlayerListener(exo)
                    // mediaUri was checked for null just above.
                    exo.setMediaItem(MediaItem.fromUri(mediaUri!!))
                    exo.prepare()
                    exo.play()
                }
            applyTrackSelection(
                Track(C.TRACK_TYPE_TEXT)
            )
        } else {
            // A non-empty errorMessage is shown centred by PlayerUI.
            errorMessage = AppUtils.getString(R.string.player_cant_play)
        }
        WindowHelper.setKeepScreenOn(this, true)
    }

    override fun onStop() {
        // Releasing and nulling the state removes the video from the composition and turns later
        // player?. calls into no-ops.
        player?.release()
        player = null
        WindowHelper.setKeepScreenOn(this, false)
        super.onStop()
    }

    /**
     * Called on every tap on the surface; showing the bars restarts the hide timer, while hiding
     * them leaves any pending timer to set false again.
     */
    private fun toggleControls() {
        controlsVisible = !controlsVisible
        if (controlsVisible) startHideTimer()
    }

    private fun startHideTimer() {
        // Cancelling keeps only the latest timer, so each control tap gives a full 5 seconds from
        // that tap.
        hideControlsJob?.cancel()
        hideControlsJob = lifecycleScope.launch {
            delay(5000)
            controlsVisible = false
        }
    }

    private fun startProgressUpdates() {
        // The guard keeps a single poller; stopProgressUpdates clears the field so it can start
        // again.
        if (progressJob != null) return
        progressJob = lifecycleScope.launch {
            while (isActive) {
                // Example: position 30000 ms of 120000 ms gives 0.25. With no player, 0 is divided
                // by 1, giving 0.
                progress = (player?.currentPosition?.toFloat() ?: 0f) / (player?.duration?.toFloat() ?: 1f)
                delay(1000)
            }
        }
    }

    private fun stopProgressUpdates() {
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * Example: fraction 0.5 of a 120000 ms duration seeks to 60000 ms; with no player nothing
     * happens.
     */
    private fun seekToFraction(fraction: Float) {
        val duration = player?.duration ?: 0L
        player?.seekTo((duration * fraction).toLong())
    }

    @Composable
    private fun PlayerUI() {
        // Children of the Box are stacked in order: video, top and bottom bars, the play/pause
        // overlay, and the error text last so it draws over everything.
        AppTheme {
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { toggleControls() },
                color = Color.Black
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // The current aspectRatios entry is passed in, so picking a new mode
                    // recomposes the screen with it.
                    player?.let { exo ->
                        PlayerScreen(
                            exo,
                            Modifier,
                            aspectRatios[aspectRatioMode]
                        )
                    }
                    if (controlsVisible) {
                        TopControls(Modifier.fillMaxWidth())
                        BottomControls(Modifier.fillMaxWidth().align(Alignment.BottomCenter))
                    }
                    // The overlay is composed while paused, and with the other controls while
                    // playing.
                    if (!playing || controlsVisible)
                        PlaybackControls(Modifier.fillMaxSize())
                    if (errorMessage.isNotEmpty())
                        Text(errorMessage, Modifier.align(Alignment.Center), color = textColor)
                }
            }
        }
    }

    @Composable
    private fun PlayerScreen(exo: ExoPlayer, modifier: Modifier, ratio: AspectRatio) {
        // FILL entries get a Compose box of the chosen ratio that the view fills. Fit and Zoom
        // wrap the view and leave scaling to PlayerView's resizeMode.
        val preferredModifier = (if (ratio.mode == AspectRatioFrameLayout.RESIZE_MODE_FILL)
            Modifier
                .aspectRatio(ratio.ratio)
                .fillMaxSize()
        else
            Modifier
                .wrapContentSize()).then(modifier)
        Box(modifier = preferredModifier)
        {
            // The factory runs once per view and binds the player there; update only re-applies
            // the resize mode on later recompositions.
            AndroidView(
                factory = {
                    PlayerView(it).apply {
                        player = exo
                        resizeMode = ratio.mode
                    }
                },
                update = { view -> view.resizeMode = ratio.mode })
        }
    }

    @Composable
    private fun PlaybackControls(modifier: Modifier) {
        Row(
            modifier = modifier
        ) {
            // Works from the playing state field rather than querying the player. It pauses or
            // plays, starts or stops the poller to match, then flips playing.
            IconButton(
                onClick = {
                    val p = player
                    if (playing) {
                        p?.pause()
                        stopProgressUpdates()
                    }
                    else {
                        // The listener pauses the player at STATE_ENDED, so a replay first seeks
                        // back to 0 and resets progress.
                        if (p != null && p.playbackState == Player.STATE_ENDED) {
                            progress = 0f
                            p.seekTo(0)
                        }
                        p?.play()
                        startProgressUpdates()
                    }
                    playing = !playing
                }, modifier = Modifier.size(64.dp)) {
                PlayerIcon(
                    imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    modifier = Modifier.fillMaxSize(),
                    tint = textColor
                )
            }
        }
    }

    @Composable
    private fun TopControls(modifier: Modifier) {
        // A gradient from 60% black at the top to transparent keeps the white text readable; the
        // caller's modifier is applied last.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.6f), Color.Black.copy(alpha = 0.0f))
                    )
                )
                .then(modifier)
        )
        {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(horizontal = 16.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        title, modifier = Modifier.weight(1f),
                        color = textColor, fontSize = 18.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = TextStyle(
                            shadow = Shadow(
                                color = Color.Black,
                                offset = Offset(2f, 2f),
                                blurRadius = 8f
                            )
                        )
                    )
                    // Favorites exist only for playlist launches.
                    if (playlistItem != null) FavoriteItemToggle()
                    IconButton(onClick = { closeActivity() }) {
                        Icon(
                            Icons.Filled.Close, contentDescription = null,
                            tint = textColor
                        )
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(modifier = Modifier.width(8.dp))
                    // Example: a 1920x1080 video shows "1080p"; before any size is known the label
                    // is empty.
                    Label(
                        if (videoSize.second > 0) "${videoSize.second}p" else "",
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }

    /**
     * Shared one-line text style for the resolution and time labels.
     */
    @Composable
    private fun Label(text: String, modifier: Modifier = Modifier, color: Color = textColor) {
        Text(
            text, modifier = modifier,
            color = color, fontSize = 14.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis, style = TextStyle(lineHeight = 0.sp)
        )
    }

    @Composable
    private fun FavoriteItemToggle() {
        // Favorite.isFavorite is read once when the toggle enters composition and is then only
        // flipped locally. Hiding the bars removes it, so each reappearance reads it again.
        var isFavorite by remember { mutableStateOf(Favorite.isFavorite(playlistItem)) }
        IconButton(onClick = {
            startHideTimer()
            playlistItem?.let {
                if (isFavorite) Favorite.removeFavorite(it)
                else Favorite.addFavorite(it)
                isFavorite = !isFavorite
            }
        }) {
            Icon(
                imageVector = if (isFavorite)
                    Icons.Filled.Favorite
                else Icons.Filled.FavoriteBorder,
                contentDescription = "Favorite",
                tint = textColor
            )
        }
    }

    @Composable
    private fun BottomControls(modifier: Modifier) {
        // Mirror of the top gradient, darkening toward the bottom edge.
        Box(
            modifier = Modifier
                .wrapContentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0f), Color.Black.copy(alpha = 0.6f))
                    )
                )
                .then(modifier)
        ) {
            Column {
                // The Slider's default 0..1 range matches progress, and each drag step seeks
                // immediately.
                Slider(
                    value = progress,
                    onValueChange = {
                        progress = it
                        seekToFraction(it)
                    },
                    modifier = Modifier
                        .padding(horizontal = 20.dp)
                        .offset(y = 12.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = textColor,
                        activeTrackColor = textColor,
                        inactiveTrackColor = Color.LightGray.copy(alpha = 0.6f)
                    )
                )
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Duration in whole seconds; coerceAtLeast keeps a negative value (ExoPlayer
                    // reports C.TIME_UNSET while it is unknown) at 0.
                    val duration = ((player?.duration ?: 0L) / 1000).coerceAtLeast(0)
                    // Derived from progress rather than the player position, so it follows slider
                    // drags. Example: 125 s and progress 0.4 give 50, shown as "00:50 / 02:05".
                    val currentPos = (duration * progress).toLong()
                    Spacer(modifier = Modifier.width(8.dp))
                    Label(
                        DateUtils.formatElapsedTime(currentPos) +
                                " / " + DateUtils.formatElapsedTime(duration),
                        modifier = Modifier.weight(1f)
                    )
                    AspectRatioSelector()
                    MediaTrackSelector(Icons.Filled.Campaign, C.TRACK_TYPE_AUDIO)
                    MediaTrackSelector(Icons.Filled.Subtitles, C.TRACK_TYPE_TEXT)
                    FullScreenLockToggle()
                }
            }
        }
    }

    @Composable
    private fun FullScreenLockToggle() {
        // Each tap flips the flag and calls WindowHelper.lock, whatever the new value is.
        IconButton(onClick = {
            startHideTimer()
            fullScreenLocked = !fullScreenLocked
            WindowHelper.lock(this)
        }) {
            Icon(
                imageVector = if (fullScreenLocked)
                    Icons.Filled.ScreenLockLandscape
                else Icons.Filled.ScreenRotationAlt,
                contentDescription = "Fullscreen Lock",
                tint = textColor
            )
        }
    }

    @Composable
    private fun MediaTrackSelector(vector: ImageVector, trackType: Int) {
        // Each of the two selector instances (audio and text) keeps its own open flag and fallback
        // index.
        var open by remember { mutableStateOf(false) }
        var selectedFormatIndex by remember { mutableIntStateOf(-1) }
        Box(contentAlignment = Alignment.TopStart)
        {
            IconButton(onClick = {
                startHideTimer()
                open = true
            }) {
                Icon(
                    vector, contentDescription = null,
                    tint = textColor
                )
            }
            DropdownMenu(
                expanded = open,
                onDismissRequest = { open = false },
                modifier = Modifier.padding(8.dp)
            ) {
                // Rebuilt from currentTracks every time the menu content composes, so it reflects
                // selections already applied.
                val trackItems = buildTrackList(trackType)
                val isSelected = trackItems.any { it.selected }
                // When no real track is selected, index 0, the "No …" entry, is the one that gets
                // the check.
                if (!isSelected) selectedFormatIndex = 0
                trackItems.forEachIndexed() { index, item ->
                    DropdownMenuItem(
                        onClick = {
                            selectedFormatIndex = index; applyTrackSelection(item); open = false
                        },
                        text = {
                            Text(item.label)
                        },
                        leadingIcon = {
                            // Without a selected track the first entry ("No Audio"/"No Subtitles") is marked
                            val checked = if (isSelected) item.selected else selectedFormatIndex == index
                            if (checked) Icon(Icons.Filled.Check, contentDescription = null)
                        }
                    )
                }
            }
        }
    }

    @Composable
    private fun AspectRatioSelector() {
        var expanded by remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = {
                startHideTimer()
                expanded = true
            }) {
                Icon(
                    Icons.Filled.AspectRatio, contentDescription = null,
                    tint = textColor
                )
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.padding(8.dp)
            ) {
                // A click only sets aspectRatioMode, which recomposes PlayerScreen with the new
                // entry; the menu stays open until dismissed.
                aspectRatios.forEachIndexed { i, mode ->
                    DropdownMenuItem(
                        onClick = {
                            aspectRatioMode = i
                        },
                        text = { Text(mode.name) },
                        leadingIcon = {
                            if (aspectRatioMode == i) Icon(Icons.Filled.Check, contentDescription = null)
                        })
                }
            }
        }
    }

    /**
     * Callbacks write the activity's Compose state fields, which redraws the controls.
     */
    private fun addPlayerListener(exo: ExoPlayer) {
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        // Ready clears buffering, copies the real play state, and restarts both
                        // the hide timer and the poller.
                        buffering = false; playing = exo.isPlaying; startHideTimer(); startProgressUpdates()
                    }

                    Player.STATE_BUFFERING -> buffering = true
                    Player.STATE_ENDED -> {
                        // Progress is pinned to 1 and the player paused, which PlaybackControls
                        // detects to replay from the start.
                        playing = false; progress = 1f; exo.pause(); stopProgressUpdates()
                    }
                }
            }

            override fun onPlayerError(e: PlaybackException) {
                Log.d(logTag, "onPlayerError: ${e.errorCodeName}")
                errorMessage = AppUtils.getString(R.string.player_cant_play)
                // The error text is set before finish is requested.
                lifecycleScope.launch { closeActivity() }
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Qualified because the parameter shadows the field of the same name.
                this@PlayerActivity.videoSize = Pair(videoSize.width, videoSize.height)
                Log.d(logTag, "onVideoSizeChanged: ${this@PlayerActivity.videoSize}")
            }
        })
    }

    /**
     * With a group and index, the type is re-enabled and forced to that single track; otherwise
     * the whole type is disabled. setOverrideForType replaces any earlier override for the same
     * type, so only the last choice applies.
     */
    private fun applyTrackSelection(item: Track) {
        trackSelector.run {
            this.parameters.buildUpon().apply {
                if (item.group != null && item.trackIndex >= 0) {
                    setTrackTypeDisabled(item.type, false)
                    setOverrideForType(
                        TrackSelectionOverride(
                            item.group, item.trackIndex
                        )
                    )
                } else {
                    setTrackTypeDisabled(item.type, true)
                }
            }.also {
                this.setParameters(it.build())
            }
        }
    }

    private fun closeActivity() {
        finish()
    }


    /**
     * The first entry is always the "none" entry without a group. After it comes every track of
     * every group of the requested type, numbered from 1 across groups. A label falls back to the
     * language, then to "Track N". Example: two unlabeled audio tracks with languages "en" and
     * null become "en" and "Track 2".
     */
    private fun buildTrackList(trackType: Int): List<Track> = mutableListOf(
        Track(
            type = trackType,
            label = if (trackType == C.TRACK_TYPE_AUDIO) "No Audio" else "No Subtitles"
        )
    ).apply {
        var trackNum = 1
        // With no player or no tracks the inner forEach does not run and only the "none" entry is
        // returned.
        player?.currentTracks?.groups.let { groups ->
            groups?.forEach { group ->
                if (group.type == trackType) {
                    for (i in 0..<group.length) {
                        val format = group.getTrackFormat(i)
                        Log.d(logTag, "trackNum: $trackNum, selected: ${group.isSelected}, label=${format.label}, language=${format.language}, $format")
                        val label = format.label?.trim() ?: ""
                        this.add(Track(
                            type = group.type,
                            label = label.ifEmpty { format.language ?: "Track ${trackNum}" }.trim(),
                            selected = group.isSelected,
                            trackIndex = i,
                            group = group.mediaTrackGroup
                        ))
                        trackNum++
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig);
        // Passes whether the new configuration is landscape to WindowHelper.
        WindowHelper.setLandscape(this, newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }
}
