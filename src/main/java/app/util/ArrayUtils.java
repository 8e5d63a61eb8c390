/*
 * Membership tests over arrays that accept null: a null array is treated as empty and yields
 * false. contains compares ints with ==, while containsObject runs Equality.equal on each element
 * and stops at the first match.
 */
package app.util;

import common.Equality;

public abstract class ArrayUtils {
    public static boolean contains(int[] values, int value) {
        boolean found = false;
        if (values != null) {
            int length = values.length;
            int index = 0;

            // Linear scan; {3, 5, 7} searched for 5 stops at index 1 and returns true.
            while (index < length) {
                if (values[index] == value) {
                    found = true;
                    break;
                }

                ++index;
            }
        }

        return found;
    }

    public static boolean containsObject(Object[] values, Object value) {
        int length;
        if (values != null) {
            length = values.length;
        } else {
            length = 0;
        }

        int index = 0;

        boolean found;
        while (true) {
            found = false;
            if (index >= length) {
                break;
            }

            if (Equality.equal(values[index], value)) {
                if (index >= 0) {
                    found = true;
                }
                break;
            }

            ++index;
        }

        return found;
    }
}
