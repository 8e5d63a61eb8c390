/*
 * Compares org.json values by content rather than identity, recursing through nested objects and
 * arrays. Two nulls are equal and a single null is not. Objects match when they hold the same keys
 * with equal values in any order, and arrays match when equal elements sit at the same indexes.
 * Anything else falls back to equals.
 */
package app.util;

import java.util.Iterator;
import java.util.regex.Pattern;

import common.KeyValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtils {
    private static final Pattern escapePattern = Pattern.compile("\\\\.");
    private static final Pattern specialCharPattern = Pattern.compile("[\\\\\"/\b\f\n\r\t]");

    public static boolean jsonEquals(Object first, Object second) {
        if (first == null && second == null) {
            return true;
        } else if (first != null && second != null) {
            if (first instanceof JSONObject && second instanceof JSONObject) {
                JSONObject firstObject = (JSONObject) first;
                JSONObject secondObject = (JSONObject) second;
                // Equal sizes, plus every key of the first present in the second, mean the key
                // sets match, so {a:1,b:2} equals {b:2,a:1}.
                if (firstObject.length() != secondObject.length()) {
                    return false;
                } else {
                    Iterator<String> keys = firstObject.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!secondObject.has(key)) {
                            return false;
                        }

                        boolean equal;
                        try {
                            KeyValidator.checkNotNull(key);
                            equal = jsonEquals(firstObject.get(key), secondObject.get(key));
                        } catch (JSONException e) {
                            equal = false;
                        }

                        if (!equal) {
                            return false;
                        }
                    }

                    return true;
                }
            } else if (first instanceof JSONArray && second instanceof JSONArray) {
                JSONArray firstArray = (JSONArray) first;
                JSONArray secondArray = (JSONArray) second;
                if (firstArray.length() != secondArray.length()) {
                    return false;
                } else {
                    boolean result = true;
                    for (int i = 0; i < firstArray.length(); ++i) {
                        boolean equal;
                        try {
                            equal = jsonEquals(firstArray.get(i), secondArray.get(i));
                        } catch (JSONException e) {
                            equal = false;
                        }

                        if (!equal) {
                            result = false;
                            break;
                        }
                    }

                    return result;
                }
            } else {
                // Mixed kinds land here too, so an object against an array is false. Integer 1
                // against Long 1 is also false, because Integer.equals checks the type.
                return first.equals(second);
            }
        } else {
            return false;
        }
    }
}
