/*
 * Wraps the Cast framework's shared session manager so the app can drive a cast device. The
 * session listener copies session start and end into the local source's connected flag and posts
 * that source through PlaylistNotifier. Each command method fetches the RemoteMediaClient of the
 * current session and does nothing when no connected session exists. pause and resume pair with
 * the screen's visibility. resume adds the listener back and publishes state that changed while
 * nothing was listening.
 */
package connection;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.valsano.ppremote.App;

import app.playlist.PlaylistNotifier;
import source.PlaylistChange;

/**
 * Cast ("phone") controller: plays local playlist items on a connected cast device and sends it the
 * remote buttons. A session that starts or ends updates the local source's connection state.
 */
public class PlaylistConnection
{
    private static final String logTag = PlaylistConnection.class.getSimpleName();

    /**
     * Volume moves by this step per press, for example from 0.5 to 0.6. The sum is passed to
     * setStreamVolume without clamping.
     */
    private static final double VOLUME_STEP = 0.1;

    private final SessionManager sessionManager;
    /**
     * The listener is kept in a field so that pause removes the same instance that resume added.
     */
    private final SessionManagerListener sessionListener = new SessionManagerListener()
    {
        @Override
        public void onSessionStarted(CastSession session)
        {
            Log.d(logTag, "cast session started on " + session.getDeviceName());
            publishState(true);
        }

        @Override
        public void onSessionEnded(CastSession session)
        {
            Log.d(logTag, "cast session ended on " + session.getDeviceName());
            publishState(false);
        }
    };

    public PlaylistConnection(Context context)
    {
        // The session manager comes from the shared CastContext and is fixed for the life of this
        // object.
        sessionManager = CastContext.getSharedInstance(context).getSessionManager();
    }

    public boolean isConnected()
    {
        CastSession session = sessionManager.getCurrentCastSession();
        // A session object can exist while not connected, so both checks must pass.
        return session != null && session.isConnected();
    }

    /**
     * Stop listening to session events (no screen is shown)
     */
    public void pause()
    {
        sessionManager.removeSessionManagerListener(sessionListener);
    }

    /**
     * Listen to session events again and catch up with a session that started or ended meanwhile
     */
    public void resume()
    {
        sessionManager.addSessionManagerListener(sessionListener);

        PlaylistChange source = App.getCurrentSource();
        // Only the local source carries cast state. For example, if source.connected is true and
        // the session ended while paused, isConnected() is false and publishState(false) runs.
        if (source.isLocal && source.connected != isConnected())
            publishState(isConnected());
    }

    /**
     * Play the media on the cast device
     *
     * @param url media url
     * @param title item title
     * @param group item group, shown under the title
     * @param iconUrl item icon url
     * @param forceExternalPlayer start playing at once
     */
    public void playUrl(String url, String title, String group, String iconUrl, boolean forceExternalPlayer)
    {
        RemoteMediaClient client = getMediaClient();
        if (client == null)
            return;

        Log.d(logTag, "playUrl: " + url);
        client.load(new MediaInfo(url, title, group, iconUrl), forceExternalPlayer);
    }

    /**
     * Pause the media if it is playing, otherwise stop it
     */
    public void stopOrPause()
    {
        RemoteMediaClient client = getMediaClient();
        if (client == null)
            return;

        // For example, one press while playing pauses playback. A second press, now not PLAYING,
        // stops it.
        if (client.getPlayerState() == RemoteMediaClient.PlayerState.PLAYING)
            client.pause();
        else
            client.stop();
    }

    public void volumeUp()
    {
        RemoteMediaClient client = getMediaClient();
        if (client != null)
            client.setStreamVolume(client.getStreamVolume() + VOLUME_STEP);
    }

    public void volumeDown()
    {
        RemoteMediaClient client = getMediaClient();
        if (client != null)
            client.setStreamVolume(client.getStreamVolume() - VOLUME_STEP);
    }

    public void toggleMute()
    {
        RemoteMediaClient client = getMediaClient();
        if (client != null)
            client.setStreamMute(!client.isStreamMuted());
    }

    /**
     * Get the media client of the running session
     *
     * @return media client, null without a session
     */
    private RemoteMediaClient getMediaClient()
    {
        CastSession session = sessionManager.getCurrentCastSession();
        if (session == null || !session.isConnected())
        {
            Log.d(logTag, "no cast session");
            return null;
        }

        // Callers check only this result for null.
        return session.getRemoteMediaClient();
    }

    /**
     * Set the local source's connection state and post it as a data event (as App.setCurrentSource)
     *
     * @param connected true when a session runs
     */
    private static void publishState(boolean connected)
    {
        PlaylistChange source = App.getCurrentSource();
        // The flag is written on the object that App.getCurrentSource returns, and that same
        // object is posted. Server sources are left as they are.
        if (source.isLocal)
        {
            source.connected = connected;
            PlaylistNotifier.getInstance().postDataEvent(source);
        }
    }
}
