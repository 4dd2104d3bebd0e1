/*
 * Maps body-hair bit flags to labels and converts between one combined int and sets of labels. get
 * tests each flag in ENTRIES' insertion order, getHuman joins those labels, and getIntFromString
 * ORs the flags of given labels back together.
 */
package com.MIVEVEX.chatapp.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class BodyHairValues {
	
	
	private static final String TAG = "BodyHairValues";

    public static final int SHAVED = 1;
    public static final int NATURALLY_SMOOTH = 2;
    public static final int SOME_HAIR = 4;
    public static final int HAIRY = 8;
    public static final int VERY_HAIRY = 16;


    /**
     * LinkedHashMap keeps insertion order, so labels always come out from SHAVED to VERY_HAIRY.
     */
    public static final LinkedHashMap<Integer, String> ENTRIES = new LinkedHashMap<Integer, String>();
    static {
    	ENTRIES.put(SHAVED, "Shaved");
    	ENTRIES.put(NATURALLY_SMOOTH, "Naturally Smooth");
    	ENTRIES.put(SOME_HAIR, "Some Hair");
    	ENTRIES.put(HAIRY, "Hairy");
    	ENTRIES.put(VERY_HAIRY, "Very Hairy");

    }

    
    /**
     * Linear scan that returns the first key whose value equals the given one, or null; a null
     * value throws NullPointerException.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
	
	
	public static int getIntFromString(Set<String> values) {
		int intValues = 0;
		for (String s : values) {
			// An unknown label makes getKeyByValue return null, and unboxing that null throws
			// NullPointerException.
			intValues |= BodyHairValues.getKeyByValue(ENTRIES, s);
		}
		
		return intValues;
	}
	
	public static String getHuman(int bodyHairValue) {
		
		return StringUtils.join(get(bodyHairValue), ", ");
	}
	
	public static ArrayList<String> get(int intValue) {
		
		ArrayList<String> values = new ArrayList<String>();
		// -1 means unset and gives an empty list; 6 gives Naturally Smooth then Some Hair.
		if (intValue == -1)
			return values;


		for (int value : ENTRIES.keySet()) {
			if ((intValue & value) == value) {
				values.add(ENTRIES.get(value));
			}
		}
		
		return values;
	}
	
	public static Set<String> getValues(int intValue) {
		ArrayList<String> values = get(intValue);
		// The HashSet drops the order that get keeps.
		return new HashSet<String>(values);
	}
}
