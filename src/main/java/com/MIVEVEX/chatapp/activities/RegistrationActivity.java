/*
 * Hosts a multi-page sign-up flow in a pager that cannot be swiped, with pages supplied by
 * RegistrationPagerAdapter. The entered profile name, email, passwords and gender sit in public
 * static fields, so they are shared by every instance and outlive the activity. onCreate swaps the
 * pager's internal scroller for one with a fixed duration. onActivityResult reacts to the profile
 * step's result by launching the splash screen or showing an error.
 */
package com.MIVEVEX.chatapp.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.Scroller;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.helpers.NonSwipeableViewPager;
import com.MIVEVEX.chatapp.registrationActivity.RegistrationPagerAdapter;
import com.MIVEVEX.chatapp.utils.Utils;

import java.lang.reflect.Field;

public class RegistrationActivity extends FragmentActivity {
    public static final int NUM_PAGE = 3;
    public static String profileName;
    public static String email;
    public static String password;
    public static String confirmPassword;
    /**
     * volatile makes a write from one thread visible to reads on others. The other static fields
     * carry no such guarantee.
     */
    public static volatile int gender;
    /**
     * Request code matched in onActivityResult. Results for any other code are ignored.
     */
    private static final int MY_PROFILE = 100;
    public NonSwipeableViewPager mPager;
    private RegistrationPagerAdapter mPagerAdapter;
    private ImageButton back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        mPager = (NonSwipeableViewPager) findViewById(R.id.registration_view_pager);
        mPagerAdapter = new RegistrationPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // replace the pager's scroller with one that uses a fixed duration
        try {
            Field mScroller;
            // mScroller is a private field of ViewPager, reached by reflection. If the lookup or
            // assignment fails, the exception is swallowed and the pager keeps its default
            // scroller and speed.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Interpolator sInterpolator = new DecelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(mPager.getContext(),
                    sInterpolator);
            mScroller.set(mPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onActivityResult(int aReqCode, int aResultCode,
                                    Intent aDataIntent) {
        switch (aReqCode) {
            case MY_PROFILE:
                // On success the splash screen starts, the same result code is passed back to this
                // activity's caller and this screen closes. Any other result shows the sign-up
                // error popup and stays here.
                if (aResultCode == RESULT_OK) {
                    startActivity(new Intent(this, SplashActivity.class));
                    setResult(aResultCode);
                    finish();
                } else {
                    Utils.errorPopup(
                            getResources().getString(R.string.sign_up_error), this);
                }
                break;
        }
    }

    /**
     * A Scroller whose startScroll always runs for mDuration, 500 ms, whatever duration the pager
     * asks for. For example, a page change requested with 200 ms still takes 500 ms.
     */
    public class FixedSpeedScroller extends Scroller {

        private int mDuration = 500;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * NewApi is suppressed because the Scroller constructor with the flywheel flag does not
         * exist on the oldest platform levels.
         */
        @SuppressLint("NewApi")
        public FixedSpeedScroller(Context context, Interpolator interpolator,
                                  boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

}
