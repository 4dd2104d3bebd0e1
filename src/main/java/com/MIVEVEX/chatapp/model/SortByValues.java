/*
 * Maps the two sort-by labels to the codes 1 and 2 through a read-only map, and back again.
 */
package com.MIVEVEX.chatapp.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SortByValues {
    public static final String TIME = "Online";
    public static final String DISTANCE = "Distance";

    public static final Map<String, Integer> ENTRIES;

    static {
        Map<String, Integer> map = new HashMap<>();
        map.put(TIME, 1);
        map.put(DISTANCE, 2);
        ENTRIES = Collections.unmodifiableMap(map);
    }

    public static int getInt(String key) {
        // A null key falls back to TIME, so getInt(null) returns 1; any other unknown key returns
        // null from the map, and unboxing it throws NullPointerException.
        if (key == null) {
            key = TIME;
        }
        return ENTRIES.get(key);
    }

    public static String getHuman(int id) {
        // The codes are distinct, so at most one entry matches; an unmatched id such as 0 falls
        // back to "Online".
        for (Map.Entry<String, Integer> entry : ENTRIES.entrySet()) {
            if (id == entry.getValue()) {
                return entry.getKey();
            }
        }
        return TIME;
    }
}
