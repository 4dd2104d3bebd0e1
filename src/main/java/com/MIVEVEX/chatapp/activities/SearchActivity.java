/*
 * Search screen with a text box, a cancel button and two tabs hosting the SearchByName and
 * SearchByCity fragments. Cancel hides the soft keyboard and closes the screen. 200 ms after
 * creation a synthetic tap is sent to the text box so it takes focus without the user touching it.
 * Typed text goes through SearchTextWatcher, which logs the input once typing has paused for one
 * second. Changing tabs toggles which tab button is enabled.
 */
package com.MIVEVEX.chatapp.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.activities.listingsActivity.SearchByCity;
import com.MIVEVEX.chatapp.activities.listingsActivity.SearchByName;

import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends FragmentActivity {
    protected static final String TAG = "SearchActivity";

    private FragmentTabHost mTabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Button search_cancel = (Button) findViewById(R.id.search_cancel);
        search_cancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is dismissed using the search box's window token before finishing,
                // so it closes together with this screen.
                EditText searchInput = (EditText) findViewById(R.id.search);
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                SearchActivity.this.finish();
            }
        });


        EditText searchInput = (EditText) findViewById(R.id.search);
        searchInput.addTextChangedListener(new SearchTextWatcher());


        final Handler h = new Handler();
        // The tap is posted to run 200 ms after onCreate returns. A down followed by an up at 0,0
        // in the view's own coordinates is handled by the view as a tap.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // simulate a tap on the search editbox

                EditText searchInput = (EditText) findViewById(R.id.search);
                searchInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                searchInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);

        // Plain buttons serve as the tab indicators so the tab change listener can enable and
        // disable them.
        final Button tab1 = new Button(this);
        tab1.setText(getResources().getString(R.string.by_name));
        final Button tab2 = new Button(this);
        tab2.setText(getResources().getString(R.string.by_city));


        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // R.id.tab2 is the container that shows the selected tab's fragment.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.tab2);


        mTabHost.addTab(mTabHost.newTabSpec("tab1")
                .setIndicator(tab1), SearchByName.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("tab2")
                .setIndicator(tab2), SearchByCity.class, null);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String currentTab) {
                Log.d(TAG, "[search] onTabChanged: " + currentTab);

                // The tag is compared with the literals given to newTabSpec. A match disables that
                // tab's button and enables the other one.
                if (currentTab == "tab1") {
                    tab1.setEnabled(false);
                    tab2.setEnabled(true);
                } else if (currentTab == "tab2") {
                    tab1.setEnabled(true);
                    tab2.setEnabled(false);
                }
            }
        });

    }

    private class SearchTextWatcher implements TextWatcher {
        /**
         * Each text change replaces the timer. A cancelled Timer cannot schedule again, so a new
         * one is made, and only the task from the last change in a one-second window runs. For
         * example, typing "ab" at 0 ms and 400 ms logs once, at about 1400 ms.
         */
        private Timer timer = new Timer();

        @Override
        public void afterTextChanged(final Editable e) {
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, not the UI thread, so it must not
                    // touch views directly.
                    Log.d(TAG, "[search] input: " + e.toString());
                }
            }, 1000);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
