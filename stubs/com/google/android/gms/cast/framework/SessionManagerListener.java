// Stand-in for the Google Cast framework's SessionManagerListener (the start and end events only).
// Called on the main looper.
package com.google.android.gms.cast.framework;

/**
 * Not generic, unlike the SDK's SessionManagerListener<T extends Session>.
 */
public interface SessionManagerListener
{
    void onSessionStarted(CastSession session);

    void onSessionEnded(CastSession session);
}
