/*
 * Translates ethnicity labels to and from a bitmask, one power-of-two flag per entry.
 * getIntFromString ORs the flags of the given labels. get walks ENTRIES to list the labels whose
 * bits are set, and getHuman and getValues reshape that list into a comma-joined string or a set.
 */
package com.MIVEVEX.chatapp.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class EthnicityValues {
    static public final int CAUCASIAN = 1;
    static public final int BLACK = CAUCASIAN << 1;
    static public final int HISPANIC_LATINO = CAUCASIAN << 2;
    static public final int ASIAN = CAUCASIAN << 3;
    static public final int INDIAN = CAUCASIAN << 4;
    static public final int MIDDLE_EASTERN = CAUCASIAN << 5;
    static public final int MIXED_RACE = CAUCASIAN << 6;
    static public final int NATIVE_AMERICAN = CAUCASIAN << 7;
    static public final int PACIFIC_ISLANDER = CAUCASIAN << 8;

    /**
     * Insertion order is the order in which get returns labels.
     */
    public static final LinkedHashMap<Integer, String> ENTRIES = new LinkedHashMap<Integer, String>();

    static {
        ENTRIES.put(CAUCASIAN, "Caucasian");
        ENTRIES.put(BLACK, "Black");
        ENTRIES.put(HISPANIC_LATINO, "Hispanic/Latino");
        ENTRIES.put(ASIAN, "Asian");
        ENTRIES.put(INDIAN, "Indian");
        ENTRIES.put(MIDDLE_EASTERN, "Middle Eastern");
        ENTRIES.put(MIXED_RACE, "Mixed Race");
        ENTRIES.put(NATIVE_AMERICAN, "Native American");
        ENTRIES.put(PACIFIC_ISLANDER, "Pacific Islander");
    }

    /**
     * Returns the first key whose value equals the given one, or null when none matches.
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
            // NullPointerException; {"Black", "Asian"} gives 2 | 8 = 10.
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
        // Without this check, -1, which has every bit set, would decode to all nine labels.
        if (category == -1) {
            return categoryList;
        }
        for (int mask : ENTRIES.keySet()) {
            // Each mask has one bit, so this tests that bit: 10 matches BLACK (2) and ASIAN (8),
            // giving ["Black", "Asian"]. Bits above 256 match no entry and are ignored.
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
