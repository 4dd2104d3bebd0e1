/*
 * Backs the filter menu with one static array of FilterListItem rows, where section headers and
 * tappable filters are mixed in a fixed order. The same array is both the adapter's data and state
 * that other classes read and reset, so selections outlive any single adapter instance. getView
 * recycles row views through a ViewHolder and shows either the item layout or the separator
 * layout, plus the item's selected-option text.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.utils.AutoResizeTextView;

public class FilterListArrayAdapter extends ArrayAdapter<FilterListItem> {
    private static final String TAG = "FilterListArrayAdapter";
    private static final boolean DEBUG = false;

    /**
     * Positions in this array are the list positions seen by getItem and onListItemClick: 13 rows,
     * indices 0 to 12. Separators have a null container, which the click and parameter-building
     * code in FilterListFragment skip.
     */
    static final FilterListItem[] filterItems = {
            //"Options" Section
            new FilterListItem(FilterListItem.Type.IS_SEPERATOR, "Options", null),
            new FilterListItem(FilterListItem.Type.IS_ITEM, "Sort By", FilterListItem.Container.SORT_BY),
            new FilterListItem(FilterListItem.Type.IS_ITEM, "Reset All Filters", FilterListItem.Container.RESET),
            //"Filters" Section
            new FilterListItem(FilterListItem.Type.IS_SEPERATOR, "Filters", null),
            new FilterListItem(FilterListItem.Type.IS_ITEM, "Position", FilterListItem.Container.POSITION),
            new FilterListItem(FilterListItem.Type.IS_ITEM, "Age", FilterListItem.Container.AGE),
            new FilterListItem(FilterListItem.Type.IS_ITEM, "Category", FilterListItem.Container.CATEGORY),
            new FilterListItem(FilterListItem.Type.IS_ITEM, "Open To...", FilterListItem.Container.OPEN_TO),
            new FilterListItem(FilterListItem.Type.IS_ITEM, "Height", FilterListItem.Container.HEIGHT),
            new FilterListItem(FilterListItem.Type.IS_ITEM, "Weight", FilterListItem.Container.WEIGHT),
            new FilterListItem(FilterListItem.Type.IS_ITEM, "Ethnicity", FilterListItem.Container.ETHNICITY),
            new FilterListItem(FilterListItem.Type.IS_ITEM, "Body Hair", FilterListItem.Container.BODY_HAIR),
            new FilterListItem(FilterListItem.Type.IS_ITEM, "Relationship Status", FilterListItem.Container.RELATIONSHIP_STATUS)
    };

    /**
     * Caches a row's child views so that a recycled row needs no findViewById lookups.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView separatorTitle;
        public AutoResizeTextView selectedOption;
        public LinearLayout item;
        public RelativeLayout separator;
    }

    // clears the selected option of every filter item
    public static void resetAllList() {
        for (FilterListItem item : filterItems) {
            // The rows only redraw after notifyDataSetChanged, which FilterListFragment calls
            // right after this reset.
            item.setSelectedOption(-1);
        }
    }

    public FilterListArrayAdapter(Context context) {
        // getItem below is overridden to read the static array directly.
        super(context, R.layout.filter_list_item, filterItems);
    }

    @Override
    public FilterListItem getItem(int position) {
        // Reads filterItems directly, so any position outside 0 to 12 throws
        // ArrayIndexOutOfBoundsException.
        return filterItems[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if(convertView == null) {
            //inflate new view only if it was not a recycled 'dirty' view
            convertView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.filter_list_item, parent, false);

            RelativeLayout filterListSeperator = (RelativeLayout) convertView.findViewById(R.id.filter_list_separator);
            LinearLayout filterListItem = (LinearLayout) convertView.findViewById(R.id.filter_list_item);
            final TextView filterListTitle = (TextView) convertView.findViewById(R.id.filter_list_title);
            TextView filterListSeparatorTitle = (TextView) convertView.findViewById(R.id.filter_list_separator_title);

            final AutoResizeTextView filterListSelectedOption = (AutoResizeTextView) convertView.findViewById(R.id.filter_list_selected_option);
            // Single-line mode is set once when the row is inflated and carries over when the row
            // is recycled.
            filterListSelectedOption.setSingleLine(true);

            //no 'dirty' view available, create a new ViewHolder and populate
            viewHolder = new ViewHolder();
            viewHolder.title = filterListTitle;
            viewHolder.item = filterListItem;
            viewHolder.separator = filterListSeperator;
            viewHolder.separatorTitle = filterListSeparatorTitle;
            viewHolder.selectedOption = filterListSelectedOption;

            //tag the inflated row view with this ViewHolder so it can be retrieved for later reuse
            convertView.setTag(viewHolder);
        } else {
            //'dirty' view is available, use the Tag to retrieve the ViewHolder
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // setup the row's state based on the data item
        FilterListItem item = getItem(position);
        if(item != null) {
            //Populate the item
            viewHolder.title.setText(item.getTitle());
            // Both title views get the text because every row layout holds both; the visibility
            // switch below decides which one shows.
            viewHolder.separatorTitle.setText(item.getTitle());

            // Filter rows show the item layout and hide the separator, and section headers do the
            // reverse.
            if(item.getType() == FilterListItem.Type.IS_ITEM) {
                viewHolder.item.setVisibility(View.VISIBLE);
                viewHolder.separator.setVisibility(View.GONE);
            } else {
                viewHolder.item.setVisibility(View.GONE);
                viewHolder.separator.setVisibility(View.VISIBLE);
            }

            // Null or whitespace-only selections clear the text, so a recycled row never keeps the
            // selection of the item it showed before.
            if (item.getSelectedOptionString() == null || item.getSelectedOptionString().trim().length() == 0) {
                viewHolder.selectedOption.setText(null);
            } else {
                viewHolder.selectedOption.setText(item.getSelectedOptionString());
                viewHolder.selectedOption.setMinTextSize(viewHolder.selectedOption.getTextSize());
            }
        }

        return convertView;
    }
}
