/*
 * Shows the fixed MENU_OPTIONS labels as a list, one row per label in the main_menu row layout,
 * with type-to-filter turned on.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Fragment;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.MIVEVEX.NightlineApp.R;

public class MenuActivity extends ListActivity {
    public String currentlySelectedView;
    public String currentSortType;
    public String currentUserListType;
    public Fragment currentFragment;

    /**
     * Row labels in display order. The position reported by a list click is the index into this
     * array.
     */
    static final String[] MENU_OPTIONS = new String[]{"Main Menu",
            "Switch View",
            "App Guys",
            "Phone Guys",
            "Lists",
            "My Hot List", "Who Viewed Me",
            "Who I Viewed", "Me", "Settings",
            "My Profile", "Update Location",
            "Sign Out"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setListAdapter(new ArrayAdapter<String>(this, R.layout.main_menu, MENU_OPTIONS));

        ListView lv = getListView();
        // Typing while the list has focus keeps only rows whose label starts with the typed text
        // or has a word that does.
        lv.setTextFilterEnabled(true);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }
        });
    }

}
