// Stand-in for the Google Cast framework's SessionManager. A session starts and ends only by an
// explicit call of startSession / endCurrentSession (from a test or a run); the listeners hear of
// it on the main looper (at once when called there).
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class SessionManager
{
    private static final String TAG = "CastStandIn";

    private final String receiverApplicationId;
    private final List<SessionManagerListener> listeners = new ArrayList<>();
    private CastSession currentSession;

    SessionManager(String receiverApplicationId)
    {
        this.receiverApplicationId = receiverApplicationId;
    }

    public synchronized void addSessionManagerListener(SessionManagerListener listener)
    {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void removeSessionManagerListener(SessionManagerListener listener)
    {
        listeners.remove(listener);
    }

    /** The running session, or null. */
    public synchronized CastSession getCurrentCastSession()
    {
        return currentSession;
    }

    /**
     * Connects to the device named and starts the receiver application on it, as a user's choice
     * in the cast dialog would. A running session ends first.
     */
    public CastSession startSession(String deviceName)
    {
        endCurrentSession();
        CastSession session;
        List<SessionManagerListener> receivers;
        synchronized (this)
        {
            session = new CastSession(deviceName, receiverApplicationId);
            currentSession = session;
            receivers = new ArrayList<>(listeners);
        }
        Log.i(TAG, "session started on " + deviceName + " for receiver app " + receiverApplicationId);
        runOnMain(() -> {
            for (SessionManagerListener listener : receivers)
                listener.onSessionStarted(session);
        });
        return session;
    }

    /** Ends the running session, if any. */
    public void endCurrentSession()
    {
        // The SDK's endCurrentSession takes a stopCasting flag and calls onSessionEnding before
        // onSessionEnded; here there is no flag and only the end is reported.
        CastSession session;
        List<SessionManagerListener> receivers;
        synchronized (this)
        {
            session = currentSession;
            if (session == null)
                return;
            session.end();
            currentSession = null;
            receivers = new ArrayList<>(listeners);
        }
        Log.i(TAG, "session ended on " + session.getDeviceName());
        runOnMain(() -> {
            for (SessionManagerListener listener : receivers)
                listener.onSessionEnded(session);
        });
    }

    private static void runOnMain(Runnable task)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
            task.run();
        else
            new Handler(Looper.getMainLooper()).post(task);
    }
}
