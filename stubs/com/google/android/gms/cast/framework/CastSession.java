// Stand-in for the Google Cast framework's CastSession: a connection to the stand-in device,
// running from SessionManager.startSession until its end.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class CastSession
{
    private final String deviceName;
    private final String receiverApplicationId;
    private final RemoteMediaClient remoteMediaClient;
    private volatile boolean connected = true;

    CastSession(String deviceName, String receiverApplicationId)
    {
        this.deviceName = deviceName;
        this.receiverApplicationId = receiverApplicationId;
        this.remoteMediaClient = new RemoteMediaClient(this);
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    /** The receiver application the session was started for (from the cast options). */
    public String getReceiverApplicationId()
    {
        return receiverApplicationId;
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Always returns this session's one client, even after the session ends; the SDK returns null
     * when the session is not connected.
     */
    public RemoteMediaClient getRemoteMediaClient()
    {
        return remoteMediaClient;
    }

    void end()
    {
        connected = false;
    }
}
