/*
 * Translates profile categories between labels and single-bit flags. Each constant is a distinct
 * power of two, and ENTRIES pairs each flag with its label. getCategoryIntFromString ORs labels
 * into one mask, while getCategory decodes a mask back into labels, which getCategoryHuman joins
 * with commas and getValues turns into a set.
 */
package com.MIVEVEX.chatapp.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CategoryValues {
    static public final int BEARS = 0x1;
    static public final int JOCKS = BEARS << 1;
    static public final int GYM = BEARS << 2;
    static public final int MILITARY = BEARS << 3;
    static public final int LEATHER = BEARS << 4;
    static public final int SUITS = BEARS << 5;
    static public final int COLLEGE = BEARS << 6;
    static public final int HIPSTERS = BEARS << 7;

    /**
     * Labels here must match the literals in getCategory exactly, or encoding and then decoding a
     * label will not return it.
     */
    public static final LinkedHashMap<Integer, String> ENTRIES = new LinkedHashMap<Integer, String>();

    static {
        ENTRIES.put(BEARS, "Bears & Fur");
        ENTRIES.put(JOCKS, "Jocks & Athletes");
        ENTRIES.put(GYM, "Gym Guys");
        ENTRIES.put(MILITARY, "Military Geared");
        ENTRIES.put(LEATHER, "Leather & Latex");
        ENTRIES.put(SUITS, "Suits & Tie");
        ENTRIES.put(COLLEGE, "College Guys");
        ENTRIES.put(HIPSTERS, "Hipsters");
    }

    /**
     * Scans in insertion order and returns the key of the first matching value, or null when none
     * matches; value must not be null.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static int getCategoryIntFromString(Set<String> cats) {
        int catInt = 0;
        for (String cat : cats) {
            // An unknown label makes the lookup return null, and unboxing that null for the OR
            // throws NullPointerException. For example {"Jocks & Athletes", "Gym Guys"} gives 2 |
            // 4 = 6.
            catInt |= getKeyByValue(ENTRIES, cat);
        }
        return catInt;
    }

    public static String getCategoryHuman(int cat) {
        return StringUtils.join(getCategory(cat), ", ");
    }

    public static ArrayList<String> getCategory(int cat) {
        ArrayList<String> categoryList = new ArrayList<String>();
        int category = cat;
        // -1 has every bit set, so without this check it would decode to all eight labels; other
        // negative values are still tested bit by bit.
        if (category == -1) {
            return categoryList;
        }
        // Each test checks one bit, and the order of the tests fixes the list order, so 6 gives
        // ["Jocks & Athletes", "Gym Guys"].
        if ((category & BEARS) == BEARS) {
            categoryList.add("Bears & Fur");
        }
        if ((category & JOCKS) == JOCKS) {
            categoryList.add("Jocks & Athletes");
        }
        if ((category & GYM) == GYM) {
            categoryList.add("Gym Guys");
        }
        if ((category & MILITARY) == MILITARY) {
            categoryList.add("Military Geared");
        }
        if ((category & LEATHER) == LEATHER) {
            categoryList.add("Leather & Latex");
        }
        if ((category & SUITS) == SUITS) {
            categoryList.add("Suits & Tie");
        }
        if ((category & COLLEGE) == COLLEGE) {
            categoryList.add("College Guys");
        }
        if ((category &  HIPSTERS) == HIPSTERS) {
            categoryList.add("Hipsters");
        }
        return categoryList;
    }

    public static Set<String> getValues(int cat) {
        return new HashSet<>(getCategory(cat));
    }
}
