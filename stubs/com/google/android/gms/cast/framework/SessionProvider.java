// Stand-in for the Google Cast framework's session provider type. The stand-in has one built-in
// device and no further providers, so this type has nothing to offer.
package com.google.android.gms.cast.framework;

/**
 * Empty, while the SDK's class declares abstract createSession and isSessionRecoverable.
 */
public abstract class SessionProvider
{
}
