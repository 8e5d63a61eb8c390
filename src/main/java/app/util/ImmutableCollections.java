/*
 * Builds read-only lists, maps and sets from loose arguments or arrays. Zero or one element uses
 * the Collections empty and singleton forms. Larger inputs are copied into a backing collection
 * from createMap or createSet and wrapped as unmodifiable. Up to 256 entries the backing is an
 * ArrayMap or ArraySet, and above that it is a hash-based collection with load factor 1.0. Equal
 * keys or elements collapse, so a result may hold fewer entries than the arguments given.
 */
package app.util;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ImmutableCollections {
    public static List singletonListOf(Object element) {
        return Collections.singletonList(element);
    }

    public static List listOf(Object... elements) {
        int length = elements.length;
        List list;
        if (length != 0) {
            if (length != 1) {
                // Arrays.asList keeps the varargs array as its backing store, so later writes to
                // an array the caller passed in show through this list.
                list = Collections.unmodifiableList(Arrays.asList(elements));
            } else {
                Object first = elements[0];

                list = Collections.singletonList(first);
            }
        } else {
            list = Collections.emptyList();
        }

        return list;
    }

    /**
     * On equal keys the later put wins: if key1 equals key3, the map holds two entries and keeps
     * value3.
     */
    public static Map mapOfThree(Object key1, Object value1, Object key2, Object value2, Object key3, Object value3) {
        Map map = createMap(3, false);
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        return Collections.unmodifiableMap(map);
    }

    public static Map mapOf(Object[] keys, Object[] values) {
        int keyCount = keys.length;
        int valueCount = values.length;
        // A length mismatch throws before anything is built; 2 keys and 3 values give a message
        // ending in 2 != 3.
        if (keyCount == valueCount) {
            Map result;
            if (keyCount != 0) {
                if (keyCount != 1) {
                    Map map = createMap(keyCount, false);

                    for (int i = 0; i < keys.length; ++i) {
                        map.put(keys[i], values[i]);
                    }

                    result = Collections.unmodifiableMap(map);
                } else {
                    result = Collections.singletonMap(keys[0], values[0]);
                }
            } else {
                result = Collections.emptyMap();
            }

            return result;
        } else {
            StringBuilder message = new StringBuilder();
            message.append("Key and values array lengths not equal: ");
            message.append(keyCount);
            message.append(" != ");
            message.append(valueCount);
            throw new IllegalArgumentException(message.toString());
        }
    }

    /**
     * Equal arguments collapse, so (a, a, b) yields a set of size 2.
     */
    public static Set setOfThree(Object first, Object second, Object third) {
        Set set = createSet(3, false);
        set.add(first);
        set.add(second);
        set.add(third);
        return Collections.unmodifiableSet(set);
    }

    /**
     * Sizes 0 and 1 use the Collections forms, 3 goes to setOfThree, 2 and 4 add their elements
     * inline, and any other size goes through addAll. Every path with more than one element uses
     * createSet with false.
     */
    public static Set setOf(Object... elements) {
        int length = elements.length;
        if (length != 0) {
            if (length != 1) {
                if (length != 2) {
                    if (length != 3) {
                        if (length != 4) {
                            Set set = createSet(length, false);
                            Collections.addAll(set, elements);
                            return Collections.unmodifiableSet(set);
                        } else {
                            Object first = elements[0];
                            Object second = elements[1];
                            Object third = elements[2];
                            Object fourth = elements[3];
                            Set set = createSet(4, false);
                            set.add(first);
                            set.add(second);
                            set.add(third);
                            set.add(fourth);
                            return Collections.unmodifiableSet(set);
                        }
                    } else {
                        Object first = elements[0];
                        Object second = elements[1];
                        Object third = elements[2];
                        return setOfThree(first, second, third);
                    }
                } else {
                    Object first = elements[0];
                    Object second = elements[1];
                    Set set = createSet(2, false);
                    set.add(first);
                    set.add(second);
                    return Collections.unmodifiableSet(set);
                }
            } else {
                Object first = elements[0];
                return Collections.singleton(first);
            }
        } else {
            return Collections.emptySet();
        }
    }

    private static Map createMap(int size, boolean defaultLoadFactor) {
        // A HashMap with load factor 1.0 resizes only once its entries pass its power-of-two
        // capacity, so 300 entries get capacity 512 and no resize.
        return size <= 256 ? new ArrayMap(size) : new HashMap(size, 1.0F);
    }

    /**
     * A true flag would lower the ArraySet limit to 128 and use load factor 0.75, but every caller
     * here passes false.
     */
    private static Set createSet(int size, boolean defaultLoadFactor) {
        Set set;
        if (size <= (defaultLoadFactor ? 128 : 256)) {
            set = new ArraySet(size);
        } else {
            float loadFactor = defaultLoadFactor ? 0.75F : 1.0F;
            set = new HashSet(size, loadFactor);
        }

        return set;
    }
}
