/*
 * Encodes the chosen notification types as a bitmask with two flags. getIntFromString ORs the
 * flags for the given labels, and get lists the labels whose bits are set, in ENTRIES order, for
 * getHuman and getValues.
 */
package com.MIVEVEX.chatapp.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class NotificationValues {
    private static final String TAG = NotificationValues.class.getSimpleName();
    public static final int MESSAGE_RECEIVED = 1;
    public static final int IVEBEEN_HOTLISTED = MESSAGE_RECEIVED << 1;

    public static final LinkedHashMap<Integer, String> ENTRIES = new LinkedHashMap<Integer, String>();

    static {
        ENTRIES.put(MESSAGE_RECEIVED, "Message Received");
        ENTRIES.put(IVEBEEN_HOTLISTED, "I've Been Hotlisted");
    }

    /**
     * Returns the first key whose value equals the given one, or null if there is none.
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
            // An unrecognized label unboxes null and throws NullPointerException; both labels
            // together give 1 | 2 = 3.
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
        // -1 would otherwise match both flags, so it decodes to an empty list.
        if (category == -1) {
            return categoryList;
        }
        for (int mask : ENTRIES.keySet()) {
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
