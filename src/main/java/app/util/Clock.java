/*
 * Declares three long time readings that an implementation must supply.
 */
package app.util;

public interface Clock {
    long currentTimeMillis();

    long elapsedRealtime();

    long nanoTime();
}
