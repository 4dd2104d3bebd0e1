/*
 * Shows a fixed list of cities read from a raw resource. A tap on a city either toggles the
 * hosting activity's menu (map view) or starts a listings fetch centred on that city's coordinates
 * (list view). The static list is filled once by loadCityNames when the class is first
 * initialised. Every instance shares it, and so does SearchTextWatcher, which wraps the same list
 * in its own adapter and filters it by name. findInCities looks up a City by exact name, and the
 * adapter only binds each City's name to a row. The tap handler casts the hosting activity to
 * ListingsActivity, so that must be the host.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.serverUtilities.GetAccountListingsTask;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * This Fragment is used to find users by city
 */
public class SearchByCity extends Fragment {
    protected static final String TAG = "SearchByCity";
    protected static final boolean DEBUG = true;

    /**
     * Shared static list, built once in the class initializer below. The load calls
     * MyApplication.getContext(), so that context must be available the first time this class is
     * touched.
     */
    public static final LinkedList<City> listItems;
    static {
        listItems = loadCityNames();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.search_by_city,
                container, false);

        final ListView list = (ListView) rootView
                .findViewById(R.id.search_results_by_city);
        final SearchByCityArrayAdapter adapter = new SearchByCityArrayAdapter(
                getActivity(), R.id.search_by_city_ll, listItems);
        list.setAdapter(adapter);
        // Implement onItemClick action
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The row is read through the parent view rather than listItems.get(position). While a
            // filter is active, a position counts rows of the filtered list, not indexes into the
            // master list.
            @Override
            public void onItemClick(final AdapterView<?> parent,
                    final View view, final int position, final long id) {

                // The tapped row's city, also when the adapter shows a filtered list.
                final City city = (City) parent.getItemAtPosition(position);
                Log.d(TAG,
                        "[search] listItems.get(position)" + city.toString());
                Log.d(TAG, "[search] ListingsActivity.isMapView ListingsActivity.isMapView: "
                        + ListingsActivity.isMapView + " " + city.toString());
                // In map view the tap only toggles the activity's menu, and no listings are
                // fetched.
                if (ListingsActivity.isMapView) {

                    final LatLng coordinates = new LatLng(city.getClat(),
                            city.getClong());
                    final CameraPosition position2 = new CameraPosition.Builder()
                            .target(coordinates).zoom(10).build();
                    ((ListingsActivity) getActivity()).menu.toggle();
                } else {
                    // In list view the task gets the city's coordinates before execute(0). The
                    // same coordinates are also stored on the activity as clat/clong.
                    final GetAccountListingsTask accountListingsTask = new GetAccountListingsTask(
                            true, (ListingsActivity) getActivity());
                    accountListingsTask.setLatLong(city.getClat(),
                            city.getClong());
                    ((ListingsActivity) getActivity()).clat = city.getClat();
                    ((ListingsActivity) getActivity())
                            .clong = city.getClong();
                    accountListingsTask.execute(0);
                    // The search closes over the listings around the city.
                    getActivity().findViewById(R.id.search_cancel).performClick();
                    ((ListingsActivity) getActivity()).clearSearchSoftKeyboard();
                }
            }
        });

        return rootView;
    }

    /**
     *
     * Adapter used to display the items in the search
     *
     */
    public static class SearchByCityArrayAdapter extends
            ArrayAdapter<City>
            {
        private Filter filter;

        public SearchByCityArrayAdapter(final Context context,
                final int resourceId, final List<City> listItems) {
            super(context, resourceId, listItems);
        }

        /**
         * Rows are recycled. A row layout is inflated only when no view is passed in, and its
         * TextView is kept in a ViewHolder tag so later binds skip findViewById.
         */
        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.search_by_city_item, null);

                final TextView cityNameTextView = (TextView) convertView
                        .findViewById(R.id.city_name);

                viewHolder = new ViewHolder();
                viewHolder.cityName = cityNameTextView;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final City result = getItem(position);

            // A null entry in the list leaves a recycled row showing its previous city name.
            if (result != null) {
                viewHolder.cityName.setText(result.getName());
            }

            return convertView;
        }
    }

    /**
     * ViewHolder class that holds the city name view of a row
     */
    private static class ViewHolder {

        public TextView cityName;
    }

    /**
     * A city with its name and center coordinates
     */
    public static class City
            {
        private final String name;

        private final double clat;
        private final double clong;


        public City(final String name, final double clat, final double clong) {

            this.name = name;
            this.clat = clat;
            this.clong = clong;
        }

        public String getName() {
            return name;
        }

        public double getClat() {
            return clat;
        }

        public double getClong() {
            return clong;
        }

        /**
         * ArrayAdapter's built-in filter compares each item's toString() with the typed text, so
         * returning the name is what lets the city list be filtered by name.
         */
        @Override
        public String toString() {
            return (name);
        }
    }

    /**
     * Reads the city_names raw resource and returns a master city
     * list of City objects containing the name, clat, and clong.
     */
    public static LinkedList<City> loadCityNames() {
        InputStream inputStream = null;
        // Cities keep the file's line order, and duplicates are kept as separate entries.
        final LinkedList<City> masterList = new LinkedList<City>();

        inputStream = MyApplication.getContext().getResources()
                .openRawResource(R.raw.city_names);
        try {
            BufferedReader reader = null;
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            String name = "";
            String lat = "";
            String longi = "";
            // Each line must be name,lat,long. For example, "Springfield,39.8,-89.6" gives a City
            // named Springfield with clat 39.8 and clong -89.6. A line with fewer than three
            // fields or a non-numeric coordinate throws an unchecked exception that is not caught
            // here. Fields after the third are ignored.
            while ((line = reader.readLine()) != null) {
                final String[] tokens = line.split(",");

                name = tokens[0];
                lat = tokens[1];
                longi = tokens[2];
                final Double lattitude = Double.parseDouble(lat);
                final Double longitude = Double.parseDouble(longi);

                masterList
                        .add(new City(name, lattitude, longitude));
            }
            reader.close();
        } catch (final FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (final IOException e2) {
            e2.printStackTrace();
        }
        return masterList;
    }

    /**
     * Finds the city with the given name in the list.
     * @param namesList LinkedList<City>
     * @param searchString String
     * @return the matching City, or null if none matches
     */
    public static City findInCities(final LinkedList<City> namesList,
            final String searchString) {
        // Linear, case-sensitive scan that returns the first city whose name equals searchString.
        // A null searchString matches only a city with a null name.
        final ListIterator<City> iterator = namesList.listIterator();
        while (iterator.hasNext()) {
            final City city = iterator.next();
            if (searchString == null ? city.getName() == null
                    : searchString.equals(city.getName())) {

                return city;
            }
        }
        return null;
    }
}
