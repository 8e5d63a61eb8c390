/*
 * Static helpers: null-safe string checks, resource lookups through App.appContext, millisecond
 * time arithmetic, time formatting in the default locale, and a colour derived from text.
 */
package util;

import android.graphics.Color;
import android.text.format.DateUtils;

import com.valsano.ppremote.App;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small string, time and colour helpers shared by the app.
 */
public final class AppUtils {
    private AppUtils() {}

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        // For example, "   " is blank but not empty.
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Empty before the app context is set, e.g. while App's static fields are initialised. */
    public static String getString(int resId) {
        return App.appContext == null ? "" : App.appContext.getString(resId);
    }

    public static int getDimension(int resId) {
        // Unlike getString, this has no null guard, so App.appContext must already be set.
        return App.appContext.getResources().getDimensionPixelSize(resId);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long hoursToMillis(int hours) {
        // The int is multiplied by a long constant, so the product is computed as a long. For
        // example, 48 gives 172800000.
        return hours * DateUtils.HOUR_IN_MILLIS;
    }

    public static long minutesToMillis(int minutes) {
        return minutes * DateUtils.MINUTE_IN_MILLIS;
    }

    public static long hoursBetween(long from, long to) {
        // Integer division truncates toward zero. For example, 90 minutes apart gives 1, and the
        // result is negative when to is before from.
        return (to - from) / DateUtils.HOUR_IN_MILLIS;
    }

    public static long minutesBetween(long from, long to) {
        return (to - from) / DateUtils.MINUTE_IN_MILLIS;
    }

    public static String toFileUrl(String path) {
        return new File(path).toURI().toString();
    }

    /** Local time of day as HH:mm. */
    public static String formatTime(long millis) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /** Short local week day name, e.g. "Mon". */
    public static String weekDayName(long millis) {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * A stable opaque colour for the text: the hue comes from the text's hash and the variant, and
     * the brightness is capped so that white text on it stays readable.
     */
    public static int colorFromText(String text, float saturation, float brightness, int variant) {
        // floorMod keeps the hue in 0 to 359 even for negative hashes. For example, null text with
        // variant 1 gives a hue of 97, and a brightness of 0.9 is lowered to 0.6.
        float hue = Math.floorMod((text == null ? 0 : text.hashCode()) * 31 + variant * 97, 360);
        return Color.HSVToColor(new float[]{hue, saturation, Math.min(brightness, 0.6f)});
    }
}
