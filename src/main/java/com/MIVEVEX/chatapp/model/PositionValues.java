/*
 * Converts position labels to and from a bitmask with three single-bit flags. getIntFromString ORs
 * the flags of the given labels, and get walks ENTRIES to list the labels whose bits are set.
 */
package com.MIVEVEX.chatapp.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PositionValues {
    public static final int TOP = 0x1;
    public static final int BOTTOM = TOP << 1;
    public static final int VERSATILE = TOP << 2;

    public static final LinkedHashMap<Integer, String> ENTRIES = new LinkedHashMap<Integer, String>();

    static {
        ENTRIES.put(TOP, "Top");
        ENTRIES.put(BOTTOM, "Bottom");
        ENTRIES.put(VERSATILE, "Versatile");
    }

    /**
     * Returns the first key whose value equals the given one, or null when none does.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static int getIntFromString(Set<String> cats) {
        int catInt = 0;
        for (String cat : cats) {
            // An unknown label unboxes null and throws NullPointerException; {"Top", "Bottom"}
            // gives 1 | 2 = 3.
            catInt |= getKeyByValue(ENTRIES, cat);
        }
        return catInt;
    }

    public static String getHuman(int cat) {
        return StringUtils.join(get(cat), ", ");
    }

    public static ArrayList<String> get(int cat) {
        ArrayList<String> categoryList = new ArrayList<String>();
        int category = cat;
        // -1 decodes to an empty list rather than all three labels.
        if (category == -1) {
            return categoryList;
        }
        for (int mask : ENTRIES.keySet()) {
            // For 5, TOP (1) and VERSATILE (4) match, giving ["Top", "Versatile"].
            if ((category & mask) == mask) {
                categoryList.add(ENTRIES.get(mask));
            }
        }
        return categoryList;
    }

    public static Set<String> getValues(int cat) {
        return new HashSet<>(get(cat));
    }

}
