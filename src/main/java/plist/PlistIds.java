/*
 * Holds the number of local playlist slots and turns a slot number into a decimal string, for
 * example keyFor(3) gives "3".
 */
package plist;

/**
 * Local playlist slots of the settings: slot n has the keys local_plist_url&lt;n&gt; and
 * local_plist_enabled&lt;n&gt;.
 */
public final class PlistIds {
    /** Number of local playlist slots. */
    public static final int ids = 5;

    private PlistIds() {}

    public static String keyFor(int n) {
        return String.valueOf(n);
    }
}
