/*
 * Builds, once at class load, a shared array of FilterOptionsItem for each filter container and
 * publishes them through the read-only Options map, which FilterListItem and FilterOptionsFragment
 * both read. Because the items are shared instances, selection and min/max state set on them
 * survives across adapters and fragments until resetAllOptions clears it. An adapter instance
 * renders one such array as rows, each with a title and a check mark visible only for selected
 * items, and reuses row views through ViewHolder.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.activities.listingsActivity.FilterListItem.Container;
import com.MIVEVEX.chatapp.model.BodyHairValues;
import com.MIVEVEX.chatapp.model.CategoryValues;
import com.MIVEVEX.chatapp.model.EthnicityValues;
import com.MIVEVEX.chatapp.model.OpenToValues;
import com.MIVEVEX.chatapp.model.PositionValues;
import com.MIVEVEX.chatapp.model.RelationshipStatusValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//
public class FilterOptionsArrayAdapter extends ArrayAdapter<FilterOptionsItem> {
    /**
     * The array this adapter shows; getItem indexes it directly, and the same array is handed to
     * the superclass.
     */
    private        FilterOptionsItem[] options;

    static final FilterOptionsItem[] optionsSortBy;
    static {
        // "Online" starts selected through setSelectedSimple, so a fresh sort-by list already has
        // a selected title for FilterListItem.getSelectedOptions to read.
        List<FilterOptionsItem> temp = new ArrayList<FilterOptionsItem>();
        FilterOptionsItem o = new FilterOptionsItem("Online", Container.SORT_BY);
        o.setSelectedSimple(true);
        temp.add(o);
        temp.add(new FilterOptionsItem("Distance", Container.SORT_BY));
        optionsSortBy = temp.toArray(new FilterOptionsItem[temp.size()]);
    }

    static final FilterOptionsItem[] optionsPosition;
    static {
        List<FilterOptionsItem> temp = new ArrayList<FilterOptionsItem>();
        // Row order follows the iteration order of ENTRIES.values(), which depends on the kind of
        // map that class uses; the same pattern repeats for each multiple-choice category below.
        for (String i : PositionValues.ENTRIES.values()) {
            temp.add(new FilterOptionsItem(i, Container.POSITION));
        }
        optionsPosition = temp.toArray(new FilterOptionsItem[temp.size()]);
    }
    
    static final FilterOptionsItem[] optionsCategory;
    static {
        List<FilterOptionsItem> temp = new ArrayList<FilterOptionsItem>();
        for (String i : CategoryValues.ENTRIES.values()) {
            temp.add(new FilterOptionsItem(i, Container.CATEGORY));
        }
        optionsCategory = temp.toArray(new FilterOptionsItem[temp.size()]);
    }

    static final FilterOptionsItem[] optionsOpenTo;
    static {
        List<FilterOptionsItem> temp = new ArrayList<FilterOptionsItem>();
        for (String i : OpenToValues.ENTRIES.values()) {
            temp.add(new FilterOptionsItem(i, Container.OPEN_TO));
        }
        optionsOpenTo = temp.toArray(new FilterOptionsItem[temp.size()]);
    }

    static final FilterOptionsItem[] optionsEthnicity;
    static {
        List<FilterOptionsItem> temp = new ArrayList<FilterOptionsItem>();
        for (String i : EthnicityValues.ENTRIES.values()) {
            temp.add(new FilterOptionsItem(i, Container.ETHNICITY));
        }
        optionsEthnicity = temp.toArray(new FilterOptionsItem[temp.size()]);
    }

    static final FilterOptionsItem[] optionsBodyHair;
    static {
        List<FilterOptionsItem> temp = new ArrayList<FilterOptionsItem>();
        for (String i : BodyHairValues.ENTRIES.values()) {
            temp.add(new FilterOptionsItem(i, Container.BODY_HAIR));
        }
        optionsBodyHair = temp.toArray(new FilterOptionsItem[temp.size()]);
    }

    static final FilterOptionsItem[] optionsRelationshipStatus;
    static {
        List<FilterOptionsItem> temp = new ArrayList<FilterOptionsItem>();
        for (String i : RelationshipStatusValues.ENTRIES.values()) {
            temp.add(new FilterOptionsItem(i, Container.RELATIONSHIP_STATUS));
        }
        optionsRelationshipStatus = temp.toArray(new FilterOptionsItem[temp.size()]);
    }

    /**
     * Each range container gets a single item titled after the measure.
     * FilterListItem.getSelectedOptionString reads its min and max through index 0.
     */
    static final FilterOptionsItem[] optionsAge;
    static {
        List<FilterOptionsItem> temp = new ArrayList<FilterOptionsItem>();
        List<String> ages = new ArrayList<String>();
        ages.add("Age");
        for (String i : ages) {
            temp.add(new FilterOptionsItem(i, Container.AGE));
        }
        optionsAge = temp.toArray(new FilterOptionsItem[temp.size()]);
    }

    static final FilterOptionsItem[] optionsHeight;
    static {
        List<FilterOptionsItem> temp = new ArrayList<FilterOptionsItem>();
        List<String> heights = new ArrayList<String>();
        heights.add("Height");
        for (String i : heights) {
            temp.add(new FilterOptionsItem(i, Container.HEIGHT));
        }
        optionsHeight = temp.toArray(new FilterOptionsItem[temp.size()]);
    }

    static final FilterOptionsItem[] optionsWeight;
    static {
        List<FilterOptionsItem> temp = new ArrayList<FilterOptionsItem>();
        List<String> weights = new ArrayList<String>();
        weights.add("Weight");

        for (String i : weights) {

            temp.add(new FilterOptionsItem(i, Container.WEIGHT));
        }
        optionsWeight = temp.toArray(new FilterOptionsItem[temp.size()]);
    }

    /**
     * RESET has no entry, so looking it up returns null, and FilterListItem.getSelectedOptions
     * then returns -1.
     */
    public static final Map<Container, FilterOptionsItem[]> Options;
    static {
        Map<Container, FilterOptionsItem[]> aMap = new HashMap<Container, FilterOptionsItem[]>();
        aMap.put(Container.SORT_BY,              optionsSortBy);
        aMap.put(Container.POSITION,             optionsPosition);
        aMap.put(Container.CATEGORY,             optionsCategory);
        aMap.put(Container.OPEN_TO,              optionsOpenTo);
        aMap.put(Container.ETHNICITY,            optionsEthnicity);
        aMap.put(Container.BODY_HAIR,            optionsBodyHair);
        aMap.put(Container.RELATIONSHIP_STATUS,  optionsRelationshipStatus);
        aMap.put(Container.AGE,                  optionsAge);
        aMap.put(Container.HEIGHT,               optionsHeight);
        aMap.put(Container.WEIGHT,               optionsWeight);
        Options = Collections.unmodifiableMap(aMap);
    }
    
    /**
     * Clears the selection and both range bounds on every shared item in every container,
     * including the initially selected "Online", so after a reset the sort-by list has nothing
     * selected until one is picked.
     */
    public static void resetAllOptions() {
        for (Map.Entry<Container, FilterOptionsItem[]> entry : Options.entrySet()) {
            Container c = entry.getKey();
            for (FilterOptionsItem optionItem : entry.getValue()) {
                optionItem.setSelected(false);
                optionItem.setSelectedMin(null);
                optionItem.setSelectedMax(null);
            }
        }
    }

    public FilterOptionsArrayAdapter(Context context, FilterOptionsItem[] options) {
        // Passing the array to the superclass is what supplies the row count.
        super(context, R.layout.filter_list_item, options);
        this.options = options;
    }
    @Override
    public FilterOptionsItem getItem(int position) {
        // Reads the stored array directly; a position outside it throws
        // ArrayIndexOutOfBoundsException.
        return options[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;

        // reuse existing row views
        if (view == null) {
            // Runs only for a new row; recycled rows reuse the views cached in their ViewHolder
            // tag.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.filter_options_item, parent, false);

            RelativeLayout item     = (RelativeLayout) view.findViewById(R.id.filter_list_item);
            TextView   title        = (TextView)       view.findViewById(R.id.filter_list_title);
            ImageView  checkBox     = (ImageView)      view.findViewById(R.id.filter_option_check_box);

            // cache the views
            holder = new ViewHolder();
            holder.title = title;
            holder.item  = item;
            holder.checkbox = checkBox;

            view.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) view.getTag();
        }

        // apply data to view
        FilterOptionsItem viewItem = getItem(position);
        // Both visibility states are set on each bind because a recycled row may still show the
        // previous item's check mark.
        if (viewItem != null) {
            holder.title.setText(viewItem.getTitle());

            if ( viewItem.isSelected() ) {
                holder.checkbox.setVisibility(View.VISIBLE);
            } else {
                holder.checkbox.setVisibility(View.GONE);
            }
        }

        return view;
    }

    // reference to filter layout items (considered views cache)
    public static class ViewHolder {
        /**
         * Holds the row's views found at inflation so binding skips findViewById.
         */
        public RelativeLayout item;
        public TextView      title;
        public ImageView     checkbox;
    }
}
