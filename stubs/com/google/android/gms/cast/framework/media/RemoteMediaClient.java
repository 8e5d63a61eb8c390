// Stand-in for the Google Cast framework's RemoteMediaClient: the media player of the stand-in
// device. It keeps the loaded media and the player state, volume and mute, and keeps and logs
// every command it receives (getCommands) while its session is connected.
package com.google.android.gms.cast.framework.media;

import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class RemoteMediaClient
{
    private static final String TAG = "CastStandIn";

    /**
     * The SDK reports player state as int constants of MediaStatus and also has buffering and
     * loading states.
     */
    public enum PlayerState { IDLE, PLAYING, PAUSED }

    private final CastSession session;
    private final List<String> commands = new ArrayList<>();
    private MediaInfo media;
    private PlayerState playerState = PlayerState.IDLE;
    private double volume = 0.5;
    private boolean muted = false;

    public RemoteMediaClient(CastSession session)
    {
        this.session = session;
    }

    /** Loads the media; it plays at once when autoplay is set, else waits paused. */
    public synchronized void load(MediaInfo mediaInfo, boolean autoplay)
    {
        // Every command takes effect at once and returns nothing, whereas the SDK's commands
        // return a PendingResult that completes when the receiver answers.
        if (!accept("load " + mediaInfo.getUrl() + " autoplay=" + autoplay))
            return;
        media = mediaInfo;
        playerState = autoplay ? PlayerState.PLAYING : PlayerState.PAUSED;
        Log.i(TAG, "loaded media: " + mediaInfo);
    }

    public synchronized void play()
    {
        if (accept("play") && media != null)
            playerState = PlayerState.PLAYING;
    }

    public synchronized void pause()
    {
        if (accept("pause") && playerState == PlayerState.PLAYING)
            playerState = PlayerState.PAUSED;
    }

    public synchronized void stop()
    {
        if (accept("stop"))
            playerState = PlayerState.IDLE;
    }

    /** Volume from 0 to 1. */
    public synchronized void setStreamVolume(double level)
    {
        double clamped = Math.round(Math.max(0.0, Math.min(1.0, level)) * 100) / 100.0;
        if (accept(String.format(Locale.US, "volume %.2f", clamped)))
            volume = clamped;
    }

    public synchronized void setStreamMute(boolean mute)
    {
        if (accept(mute ? "mute on" : "mute off"))
            muted = mute;
    }

    /** The media loaded last (kept after stop), or null. */
    public synchronized MediaInfo getMediaInfo()
    {
        return media;
    }

    public synchronized PlayerState getPlayerState()
    {
        return playerState;
    }

    public synchronized double getStreamVolume()
    {
        return volume;
    }

    public synchronized boolean isStreamMuted()
    {
        return muted;
    }

    /** The commands received so far, in order ("load <url> autoplay=…", "play", "volume 0.60"…). */
    public synchronized List<String> getCommands()
    {
        return Collections.unmodifiableList(new ArrayList<>(commands));
    }

    private boolean accept(String command)
    {
        if (!session.isConnected())
        {
            Log.w(TAG, "ignored, session on " + session.getDeviceName() + " has ended: " + command);
            return false;
        }
        commands.add(command);
        Log.i(TAG, session.getDeviceName() + ": " + command);
        return true;
    }
}
