/*
 * Converts relationship-status labels to and from a bitmask of six single-bit flags.
 * getIntFromString ORs the flags for the given labels. get walks ENTRIES to list the labels whose
 * bits are set, and getHuman and getValues turn that list into a comma-joined string or a set.
 */
package com.MIVEVEX.chatapp.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class RelationshipStatusValues {
    public static final int SINGLE = 0x1;
    public static final int DATING = SINGLE << 1;
    public static final int PARTNERED = SINGLE << 2;
    public static final int MARRIED = SINGLE << 3;
    public static final int OPEN_RELATIONSHIP = SINGLE << 4;
    public static final int COMPLICATED = SINGLE << 5;

    public static final LinkedHashMap<Integer, String> ENTRIES = new LinkedHashMap<Integer, String>();

    static {
        ENTRIES.put(SINGLE, "Single");
        ENTRIES.put(DATING, "Dating");
        ENTRIES.put(PARTNERED, "Partnered");
        ENTRIES.put(MARRIED, "Married");
        ENTRIES.put(OPEN_RELATIONSHIP, "Open Relationship");
        ENTRIES.put(COMPLICATED, "It's Complicated");
    }

    /**
     * Returns the first key whose value equals the given one, or null if none matches.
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
            // An unknown label makes the lookup return null, and unboxing it throws
            // NullPointerException; {"Single", "Married"} gives 1 | 8 = 9.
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
        // -1 has every bit set, so it is returned as an empty list instead of all six labels.
        if (category == -1) {
            return categoryList;
        }
        for (int mask : ENTRIES.keySet()) {
            // For 9, SINGLE (1) and MARRIED (8) match, giving ["Single", "Married"] in ENTRIES
            // order; bits above 32 are ignored.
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
