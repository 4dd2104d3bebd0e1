/*
 * Models one row of the filter list and, through the static Choice table, maps each Container to
 * how its options are picked: one, several, a range, or none. getSelectedOptions reads the shared
 * option items for the row's container from FilterOptionsArrayAdapter.Options. It turns the
 * selected titles into an int through the per-category value classes and caches that int in
 * selectedOption. getSelectedOptionString turns the cached int back into display text, so it
 * reflects the latest getSelectedOptions or setSelectedOption call rather than the current
 * selection. Static helpers look an item up by container and convert sort-by and position values
 * into request strings.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.chatapp.model.BodyHairValues;
import com.MIVEVEX.chatapp.model.CategoryValues;
import com.MIVEVEX.chatapp.model.EthnicityValues;
import com.MIVEVEX.chatapp.model.OpenToValues;
import com.MIVEVEX.chatapp.model.PositionValues;
import com.MIVEVEX.chatapp.model.RelationshipStatusValues;
import com.MIVEVEX.chatapp.model.SortByValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//  Model for an item in the filter list
//
public class FilterListItem {
    private static final String TAG = FilterListItem.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Groups containers by how their options are picked. Each of the eleven Container constants
     * sits in exactly one array (SORT_BY alone in ONE, RESET alone in NONE, the three body
     * measures in RANGE, the rest in MULTIPLE), so getChoice returns null only when the row's
     * container is null.
     */
    public static final Map<FilterOptionsItem.Type, Container[]> Choice;
    static {
        Map<FilterOptionsItem.Type, Container[]> aMap = new HashMap<FilterOptionsItem.Type, Container[]>();
        aMap.put(FilterOptionsItem.Type.ONE, new Container[] {
            Container.SORT_BY,
        });
        aMap.put(FilterOptionsItem.Type.MULTIPLE, new Container[] {
            Container.POSITION,
            Container.CATEGORY,
            Container.OPEN_TO,
            Container.ETHNICITY,
            Container.BODY_HAIR,
            Container.RELATIONSHIP_STATUS,
        });
        aMap.put(FilterOptionsItem.Type.RANGE, new Container[] {
                Container.AGE,
                Container.HEIGHT,
                Container.WEIGHT,
        });
        aMap.put(FilterOptionsItem.Type.NONE, new Container[] {
                Container.RESET,
        });
        // Only the map is read-only; the Container arrays stored in it can still be modified in
        // place.
        Choice = Collections.unmodifiableMap(aMap);
    }
    
    public static final String AGE_FROM = "age_from";
    public static final String AGE_TO = "age_to";
    public static final String HEIGHT_FROM = "height_from";
    public static final String HEIGHT_TO = "height_to";
    public static final String WEIGHT_FROM = "weight_from";
    public static final String WEIGHT_TO = "weight_to";
    
    enum Type {
        IS_SEPERATOR,
        IS_ITEM
    }
    
    /**
     * Identifies a filter category. value is the int that FilterOptionsFragment receives in its
     * "container" argument and resolves through findByValue. RESET has a null name.
     */
    enum Container {
        SORT_BY(1, "sort_by"),
        POSITION(2, "position"),
        AGE(3, "age"),
        CATEGORY(4, "category"),
        OPEN_TO(5, "open_to"),
        HEIGHT(6, "height"),
        WEIGHT(7, "weight"),
        ETHNICITY(8, "ethnicity"),
        BODY_HAIR(9, "body_hair"),
        RELATIONSHIP_STATUS(10, "relationship_status"),
        RESET(11, null);
        
        private final int value;
        private final String name;
        private Container(int value, String name) {
            this.value = value;
            this.name = name;
        }
        public int getValue() { return value; }
        public String getName() { return name; }
        
        /**
         * Linear scan over all constants; any int with no match, such as -1 or 12, returns null.
         */
        public static Container findByValue(int value) {
            for (Container container : Container.values()) {
                if (container.getValue() == value) {
                    return container;
                }
            }
            
            return null;
        }
    }
        
    private final Type type;
    private final String title;
    private final Container container;
    /**
     * -1 means no value has been computed. getSelectedOptions also leaves -1 for containers it has
     * no branch for.
     */
    private       int    selectedOption = -1;
        
    public FilterListItem(Type si, String ti, Container container) {
        type = si;
        title = ti;
        this.container = container;
    }
    public Type getType() {
        return type;
    }
    public String getTitle() {
        return title;
    }
    /**
     * Checks the arrays in the order ONE, MULTIPLE, RANGE, NONE and returns the first group
     * containing this row's container.
     */
    public FilterOptionsItem.Type getChoice() {
        Container[] one       = Choice.get(FilterOptionsItem.Type.ONE);
        Container[] multiple  = Choice.get(FilterOptionsItem.Type.MULTIPLE);
        Container[] range     = Choice.get(FilterOptionsItem.Type.RANGE);
        Container[] none      = Choice.get(FilterOptionsItem.Type.NONE);
        
        if (Arrays.asList(one).contains(container)) {
            return FilterOptionsItem.Type.ONE;
        } else if (Arrays.asList(multiple).contains(container)) {
            return FilterOptionsItem.Type.MULTIPLE;
        } else if (Arrays.asList(range).contains(container)) {
            return FilterOptionsItem.Type.RANGE;
        } else if (Arrays.asList(none).contains(container)) {
            return FilterOptionsItem.Type.NONE;
        } else {
            return null;
        }
    }
    public Container getContainer() {
        return container;
    }
    
    /**
     * Resets the cached value to -1 first, so a container without options (RESET has no entry in
     * Options) or without a matching case leaves -1 both returned and cached. For SORT_BY only the
     * title of the last selected option in array order is kept; with none selected, null is passed
     * to SortByValues.getInt.
     */
    public int getSelectedOptions() {
        selectedOption = -1;
        int ret = -1;
        List<String> titles = new ArrayList<String>();
        String title = null;
        
        // These are the same shared item instances that FilterOptionsFragment toggles, so the
        // result follows the current selection.
        FilterOptionsItem[] options = FilterOptionsArrayAdapter.Options.get(container);
        if (options == null) {
            return -1;
        }
        for (FilterOptionsItem option : options) {
            if (option.isSelected()) {
                titles.add(option.getTitle());
                title = option.getTitle();
            }
        }
        // The set drops duplicate titles before the category class converts it into one int.
        Set<String> titleSet = new HashSet<String>(titles);
        switch (container) {
        case SORT_BY:
            ret = SortByValues.getInt(title);
            break;
        case POSITION:
            ret = PositionValues.getIntFromString(titleSet);
            break;
        case CATEGORY:
            ret = CategoryValues.getCategoryIntFromString(titleSet);
            break;
        case OPEN_TO:
            ret = OpenToValues.getIntFromString(titleSet);
            break;
        case ETHNICITY:
            ret = EthnicityValues.getIntFromString(titleSet);
            break;
        case BODY_HAIR:
            ret = BodyHairValues.getIntFromString(titleSet);
            break;
        case RELATIONSHIP_STATUS:
            ret = RelationshipStatusValues.getIntFromString(titleSet);
            break;
        default:
            break;
        }
        selectedOption = ret;
        return ret;
    }
    public FilterOptionsItem[] getOptions() {
        return FilterOptionsArrayAdapter.Options.get(container);
    }
    public void setSelectedOption(int selectedOption) {
        this.selectedOption = selectedOption;
    }
    
    /**
     * Uses the cached selectedOption without recomputing it. AGE, HEIGHT and WEIGHT ignore it and
     * read the min and max strings of their single option item, giving text such as "18 To 35".
     */
    public String getSelectedOptionString() {
        if (container == null) {
            return null;
        }
        
        int option = selectedOption;
        String result = null;
        
        switch (container) {
            case SORT_BY:
                result = SortByValues.getHuman(option);
            break;
            case POSITION:
                result = PositionValues.getHuman(option);
            break;
            case CATEGORY:
                result = CategoryValues.getCategoryHuman(option);
                break;
            case OPEN_TO:
                result = OpenToValues.getHuman(option);
                break;
            case ETHNICITY:
                result = EthnicityValues.getHuman(option);
                break;
            case BODY_HAIR:
                result = BodyHairValues.getHuman(option);
                break;
            case RELATIONSHIP_STATUS:
                result = RelationshipStatusValues.getHuman(option);
                break;
            case AGE:
            case HEIGHT:
            case WEIGHT:
                // Range containers are built with exactly one option item each, so index 0 is the
                // only one.
                result = String.format("%s To %s", getOptions()[0].getSelectedMinString(),
                        getOptions()[0].getSelectedMaxString());
                break;
            default:
                break;
        }
        
        // A whitespace-only result from the value classes is shown as "All". A null result, for
        // RESET or a null container, stays null.
        if (result != null && result.trim().length() == 0) {
            result = "All";
        }
        
        return result;
    }
    
    @Override
    public String toString() {
        return "FilterListItem [type=" + type + ", title=" + title + ", container=" + container + ", selectedOption=" + selectedOption + "]";
    }

    // helpers
    public static FilterListItem findByContainer(FilterListItem[] filterItems, Container container) {
        // Returns the first item whose container is the same constant, or null if none matches. A
        // null array throws NullPointerException in the for-each.
        for (FilterListItem item : filterItems) {
            if (item.container == container) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * Maps the display text to a request token: "Online" gives "DEFAULT", "Distance" gives
     * "DISTANCE", and any other value, including one SortByValues does not know, falls back to
     * "DEFAULT".
     */
    public static String convertSortByToString(int value) {
        String human = SortByValues.getHuman(value);
        if ("Online".equals(human)) {
            return "DEFAULT";
        } else if ("Distance".equals(human)) {
            return "DISTANCE";
        } else {
            return "DEFAULT";
        }
    }
    
    // returns pipe-separated string of positions
    public static String convertPositionToString(int value) {
        // Joins the position names for the value with "|"; for example, two names A and B become
        // "A|B". The log line is written whatever DEBUG is.
        String pipedSeparatedValues = TextUtils.join("|", PositionValues.get(value));
        Log.d(TAG, "[search] pipedSeparatedValues: " + pipedSeparatedValues);
        return pipedSeparatedValues;
    }
}
