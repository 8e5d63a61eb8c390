// Stand-in for the Google Cast framework's session provider type (SessionProvider), under the
// obfuscated name CastOptionsProvider uses. The stand-in has one built-in device and no further
// providers, so this type has nothing to offer.
package v0;

public abstract class t_2
{
}
