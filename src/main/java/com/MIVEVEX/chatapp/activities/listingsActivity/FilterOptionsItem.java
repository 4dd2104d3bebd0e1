/*
 * Holds one filter option: a title tied to a Container, a selected flag and, for range containers,
 * a chosen minimum and maximum. Whether an option is single, multiple or range choice is decided
 * by looking up its container in FilterListItem.Choice under the matching Type. Range bounds come
 * from fixed constants for AGE, HEIGHT and WEIGHT, and the chosen bounds fall back to those
 * constants until setSelectedMin or setSelectedMax stores a value. Height and weight labels are
 * formatted through the user profile read from AppData when the item is built, and plain numbers
 * are used when that profile is null.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import static com.MIVEVEX.chatapp.activities.listingsActivity.FilterListItem.Choice;
import com.MIVEVEX.chatapp.activities.listingsActivity.FilterListItem.Container;
import com.MIVEVEX.chatapp.repository.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterOptionsItem {
    enum Type { ONE, MULTIPLE, RANGE, NONE }

    private static final String TAG = "FilterOptionsItem";
    private final String title;
    private final Container container;
    private boolean selected = false;
    /**
     * Null until a range is chosen; while null, the getters below report the container's full
     * bound instead.
     */
    private Integer selectedMin, selectedMax;
    private static final int MIN_AGE = 18;
    private static final int MAX_AGE = 99;
    private static final int MIN_HEIGHT = 0;
    private static final int MAX_HEIGHT = 250;
    private static final int MIN_WEIGHT = 0;
    private static final int MAX_WEIGHT = 250;
    private UserProfile userProfile;

    public FilterOptionsItem(String title, Container container) {
        this.title = title;
        this.container = container;
        // Read once here, so a profile placed in AppData after construction is not seen by this
        // item.
        userProfile = AppData.getInstance().userProfile;
    }
    public String getTitle() {
        return title;
    }
    public boolean isMultipleChoice() {
        // Choice.get(Type) yields the containers of that kind, and this item's container being
        // among them decides the answer.
        return Arrays.asList(Choice.get(Type.MULTIPLE)).contains(container);
    }
    public boolean isSingleChoice() {
        return Arrays.asList(Choice.get(Type.ONE)).contains(container);
    }

    public boolean isRangeChoice() {
        return Arrays.asList(Choice.get(Type.RANGE)).contains(container);
    }
    public Container getContainer() {
        return container;
    }
    public boolean isSelected() {
        return selected;
    }
    public boolean isRangeSet() {
        // True when either chosen bound differs from the full bound. For example, AGE with
        // selectedMin 25 gives 18 != 25. With nothing stored, both getters fall back to the same
        // constants, so the result is false.
        return getMin() != getSelectedMin() || getMax() != getSelectedMax();
    }
    public boolean setSelected(boolean selected) {
        boolean isChanged = false;
        // Computed before the SORT_BY pass below, because that pass clears this.selected as well
        // and would hide the change.
        if (this.selected != selected)
            isChanged = true;
        
        // special case - unselect all other SORT_BY
        if (this.container == Container.SORT_BY) {
        	// Options.get returns the items listed for this container, and findByContainer keeps
        	// those whose container matches. Each is cleared without recursion through
        	// setSelectedSimple.
        	FilterOptionsItem[] opitems = findByContainer(FilterOptionsArrayAdapter.Options.get(this.container), this.container);
            for (FilterOptionsItem opitem : opitems)
            	opitem.setSelectedSimple(false);
        }
        
        Log.d(TAG, "[filter] isChanged: " + isChanged);
        // Assigned after the clearing loop, so this item ends with the requested value while its
        // SORT_BY siblings stay cleared.
        this.selected = selected;
        return isChanged;
    }
    /**
     * Sets the flag without the SORT_BY clearing or change reporting of setSelected.
     */
    public void setSelectedSimple(boolean selected) {
    	this.selected = selected;
    }
    public void setSelectedMin(Integer n) {
        selectedMin = n;
    }
    public void setSelectedMax(Integer n) {
        selectedMax = n;
    }
    public int getMin() {
        // Containers other than AGE, HEIGHT and WEIGHT get the default range of 0 to 100.
        int min = 0;
        if (container == Container.AGE)
            min = MIN_AGE;
        else if (container == Container.HEIGHT)
            min = MIN_HEIGHT;
        else if (container == Container.WEIGHT)
            min = MIN_WEIGHT;
        return min;
    }
    public int getMax() {
        int max = 100;
        if (container == Container.AGE)
            max = MAX_AGE;
        else if (container == Container.HEIGHT)
            max = MAX_HEIGHT;
        else if (container == Container.WEIGHT)
            max = MAX_WEIGHT;
        return max;
    }
    public int getSelectedMin() {
        // Stays -1 only when nothing is stored and the container has no range constants.
        int min = -1;
        if (selectedMin == null) {
            if (container == Container.AGE)
                min = MIN_AGE;
            else if (container == Container.HEIGHT)
                min = MIN_HEIGHT;
            else if (container == Container.WEIGHT)
                min = MIN_WEIGHT;
        } else
            min = selectedMin;
        return min;
    }
    public int getSelectedMax() {
        int max = -1;
        if (selectedMax == null) {
            if (container == Container.AGE)
                max = MAX_AGE;
            else if (container == Container.HEIGHT)
                max = MAX_HEIGHT;
            else if (container == Container.WEIGHT)
                max = MAX_WEIGHT;
        }
        else
            max = selectedMax;
        return max;
    }
    public String getSelectedMinString() {
        // HEIGHT and WEIGHT use the profile's human-readable formatting. Any container without
        // range constants yields an empty string.
        if (container == Container.AGE)
            return Integer.toString(getSelectedMin());
        else if (container == Container.HEIGHT)
            return (userProfile != null) ? userProfile.heightHuman(getSelectedMin()) : Integer.toString(getSelectedMin());
        else if (container == Container.WEIGHT)
            return (userProfile != null) ? userProfile.weightHuman(getSelectedMin()) : Integer.toString(getSelectedMin());
        return "";
    }
    public String getSelectedMaxString() {
        if (container == Container.AGE)
            return Integer.toString(getSelectedMax());
        else if (container == Container.HEIGHT)
            return (userProfile != null) ? userProfile.heightHuman(getSelectedMax()) : Integer.toString(getSelectedMax());
        else if (container == Container.WEIGHT)
            return (userProfile != null) ? userProfile.weightHuman(getSelectedMax()) : Integer.toString(getSelectedMax());
        return "";
    }
    /**
     * Keeps matching items in input order. Empty input or no match gives an empty array.
     */
    public static FilterOptionsItem[] findByContainer(FilterOptionsItem[] options, Container container) {
    	List<FilterOptionsItem> list = new ArrayList<FilterOptionsItem>();

    	for (FilterOptionsItem op : options)
    		if (op.container == container)
    			list.add(op);
    	
    	return list.toArray(new FilterOptionsItem[list.size()]);
    }
    
    @Override
    public String toString() {
        return "FilterOptionsItem [title=" + title + ", container=" + container
                + ", selected=" + selected  + "]";
    }
}
