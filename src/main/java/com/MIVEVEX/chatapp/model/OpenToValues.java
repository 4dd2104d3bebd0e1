/*
 * Converts what a user is open to between labels and a bitmask of five single-bit flags.
 * getIntFromString ORs the flags for the given labels. get checks each flag in turn and takes its
 * label from ENTRIES, and getHuman and getValues build a joined string or a set from that list.
 */
package com.MIVEVEX.chatapp.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class OpenToValues {
    public static final int FRIENDSHIP = 0x1;
    public static final int RELATIONSHIP = FRIENDSHIP << 1;
    public static final int HOOKUPS = FRIENDSHIP << 2;
    public static final int DATES = FRIENDSHIP << 3;
    public static final int CHATONLY = FRIENDSHIP << 4;

    public static final LinkedHashMap<Integer, String> ENTRIES = new LinkedHashMap<Integer, String>();

    static {
        ENTRIES.put(FRIENDSHIP, "Friendship");
        ENTRIES.put(RELATIONSHIP, "Relationships");
        ENTRIES.put(HOOKUPS, "Hook ups / NSA");
        ENTRIES.put(DATES, "Dates");
        ENTRIES.put(CHATONLY, "Chat Only");
    }

    /**
     * Linear search that returns the key of the first equal value, or null.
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
            // An unknown label unboxes null and throws NullPointerException; {"Hook ups / NSA",
            // "Dates"} gives 4 | 8 = 12.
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
        // -1 has all bits set and would otherwise list all five labels, so it decodes to an empty
        // list.
        if (category == -1) {
            return categoryList;
        }
        // The order of these checks fixes the list order; 12 yields ["Hook ups / NSA", "Dates"]. A
        // flag added to ENTRIES also needs a check here, or get will never return its label.
        if ((category & FRIENDSHIP) == FRIENDSHIP) {
            categoryList.add(ENTRIES.get(FRIENDSHIP));
        }
        if ((category & RELATIONSHIP) == RELATIONSHIP) {
            categoryList.add(ENTRIES.get(RELATIONSHIP));
        }
        if ((category & HOOKUPS) == HOOKUPS) {
            categoryList.add(ENTRIES.get(HOOKUPS));
        }
        if ((category & DATES) == DATES) {
            categoryList.add(ENTRIES.get(DATES));
        }
        if ((category & CHATONLY) == CHATONLY) {
            categoryList.add(ENTRIES.get(CHATONLY));
        }
        return categoryList;
    }

    public static Set<String> getValues(int cat) {
        return new HashSet<>(get(cat));
    }

}
