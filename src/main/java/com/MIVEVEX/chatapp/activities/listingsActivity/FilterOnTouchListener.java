/*
 * Drags the filter panel vertically by rewriting its top margin, and shows or hides a
 * semi-transparent mask over the listings. ACTION_DOWN records the start points, ACTION_MOVE makes
 * the panel follow the finger, and ACTION_UP snaps it open or closed from the drag direction. A
 * release within 15 pixels of the start point counts as a tap and toggles the panel based on
 * whether the mask is visible. The activity is held through a WeakReference. The constructor needs
 * the activity's layout already inflated and its listingsArrayAdapter set.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.lists.ListingsArrayAdapter;

import java.lang.ref.WeakReference;

//
public class FilterOnTouchListener implements View.OnTouchListener {
    private static final String TAG = FilterOnTouchListener.class.getSimpleName();
    private static final boolean DEBUG = false;

    // weak reference to the activity
    private WeakReference<ListingsActivity> weakActivity;

    // reference to animations
    private Animation fadeOut;
    /**
     * Loaded once in the constructor and reused, so each open or close restarts the same Animation
     * objects.
     */
    private Animation fadeIn;

    // reference to display size
    private Display   display;
    private double    height10;
    private double    height80;

    // reference to system metrics
    private DisplayMetrics metrics;

    // mask (black semi-transparent filter mask over listings)
    private LinearLayout filterMask;

    // filter height
    private int    filterHeightDragOpen;
    /**
     * Top margin, in pixels, that places the panel in its open position.
     */
    private double filterOpenHeight;
    private int    filterHeightDragClose;

    private static final int START_DRAGGING = 0;
    private static final int STOP_DRAGGING  = 1;
    /**
     * Set to START_DRAGGING on ACTION_DOWN; ACTION_MOVE moves the panel only in that state.
     */
    private        int       status;

    /**
     * Raw screen-coordinate deltas from the down point, recomputed on each move and on release.
     */
    private float     dx, dy;
    private float     downX, downY, upX, upY;
    /**
     * View-local coordinates, used only for the tap-versus-drag distance on release; direction
     * uses the raw coordinates instead.
     */
    private Point downPoint;
    private Point upPoint;

    private ListingsArrayAdapter adapter;

    /**
     * Reads screen size, animations, the mask view and the pixel sizes of the resource dimensions
     * that later set the open and closed margins.
     */
    public FilterOnTouchListener(ListingsActivity activity, View filter) {
        weakActivity = new WeakReference<ListingsActivity>(activity);
        ListingsActivity a = weakActivity.get();

        // defaults
        display  = a.getWindowManager().getDefaultDisplay();
        // Height in pixels of the default display, which is the basis for the open position.
        int screenHeight = display.getHeight();
        height10 = (double) screenHeight * 0.10;
        height80 = (double) screenHeight * 0.80;

        // set animation
        fadeOut = AnimationUtils.loadAnimation(a, R.anim.fade_out);
        fadeIn  = AnimationUtils.loadAnimation(a, R.anim.fade_in);

        // load vm metrics
        metrics = activity.getResources().getDisplayMetrics();

        // set the opaque filter mask for listings.
        // this has to happen before calls to startAnimation
        this.filterMask = (LinearLayout) activity.findViewById(R.id.filter_mask);

        // set the filter height
        TypedValue tv = new TypedValue();

        // read the starting fraction
        a.getResources().getValue(R.dimen.filter_height_open, tv, true);
        tv.getFloat();

        // set default dimen
        this.filterHeightDragOpen    = activity.getResources().getDimensionPixelSize(R.dimen.filter_height_drag_open);
        // For example, a 1920 px screen and a 1500 px filter_height_drag_open gives an open top
        // margin of 420 px, leaving 1500 px of panel visible.
        this.filterOpenHeight        = screenHeight - filterHeightDragOpen;
        // The closed margin is metrics.heightPixels minus this value; with 1920 and 120, the
        // margin is 1800, so 120 px of the handle stays on screen.
        this.filterHeightDragClose   = activity.getResources().getDimensionPixelOffset(R.dimen.filter_height_drag_close);

        // hand the mask to the listings adapter
        activity.listingsArrayAdapter.setFilterMask(this.filterMask);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // If the activity has been collected, the event is not consumed and nothing moves.
        ListingsActivity a = weakActivity.get();
        if (a == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Arms dragging and stores the raw start position; the later move and up steps
                // take their deltas from it.
                status = START_DRAGGING;
                downX = event.getRawX();
                downY = event.getRawY();

                // The local point kept here is compared with the local point on release to tell a
                // tap from a drag.
                downPoint = new Point( (int) event.getX(), (int) event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                if (status == START_DRAGGING) {

                    // relative to the parent layout
                    int moveRawX = (int) event.getRawX();
                    int moveRawY = (int) event.getRawY();

                    dx = moveRawX - downX;
                    dy = moveRawY - downY;

                    // A mostly horizontal gesture is consumed without moving the panel.
                    boolean isMovingSideways = Math.abs(dx) > Math.abs(dy);
                    if (isMovingSideways) {
                        return true;
                    }

                    // The 80 dp handle offset in pixels; at density 2.0 that is 160, so the
                    // panel's top margin is set 160 px above the finger's raw Y.
                    float filterHeight = metrics.density * filterHeightOffsetDp;

                    // Drops the fraction so the margin is a whole number of pixels.
                    filterHeight = (int) filterHeight;

                    LinearLayout layout = (LinearLayout) a.findViewById(R.id.filter);
                    // Fresh MATCH_PARENT params on each move, so the top margin is the only thing
                    // that changes.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    );
                    layoutParams.setMargins(
                            0, moveRawY - (int) filterHeight, 0, 0);

                    layout.setLayoutParams(layoutParams);
                }
                break;

            case MotionEvent.ACTION_UP:
                upX = event.getRawX();
                upY = event.getRawY();

                // Direction comes from raw coordinates, which do not shift as the panel moves
                // under the finger.
                dx = upX - downX;
                dy = upY - downY;

                boolean isMovingSideways = Math.abs(dx) > Math.abs(dy);
                if (isMovingSideways) {
                    return true;
                }

                int finalHeight = 0;
                // Finger ending above its start opens the panel. Zero or downward movement closes
                // it.
                if (dy < 0) {
                    // do up (screen up)

                    // the overall filter view's height is equal to the screenHeight - filterOpenHeight.
                    finalHeight = (int) filterOpenHeight;

                } else {
                    // do down (screen down)
                    finalHeight = metrics.heightPixels - filterHeightDragClose;

                }

                // check for touch the filter handle and release vs. drag
                upPoint = new Point( (int) event.getX(), (int) event.getY());

                // Euclidean distance between the local down and up points. For example, (10,10) to
                // (19,22) is sqrt(81+144) = 15, which is not above 15 and so counts as a tap.
                double distance = Math.sqrt(
                        Math.pow((double) (downPoint.x - upPoint.x),2) +
                        Math.pow((double)(downPoint.y - upPoint.y),2)
                        );
                // Beyond 15 px the release is a drag and snaps to the direction-based position.
                if (distance > 15) { // pixels

                    // move the filter view and add semi-transparency to listings
                    LinearLayout layout = (LinearLayout) a.findViewById(R.id.filter);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    );
                    layoutParams.setMargins(0, finalHeight, 0, 0);

                    layout.setLayoutParams(layoutParams);

                    // The mask follows the drag direction: fade in and show on open, fade out and
                    // hide on close.
                    if (dy < 0) {
                        // do up (screen up)
                        filterMask.startAnimation(fadeIn);
                        filterMask.setVisibility(View.VISIBLE);
                    } else {
                        // do down (screen down)
                        filterMask.startAnimation(fadeOut);
                        filterMask.setVisibility(View.GONE);
                    }
                } else {
                    // user released
                    if (filterMask.getVisibility() == View.VISIBLE) {
                        // For a tap, mask visibility stands in for the open state: visible means
                        // open, so the tap closes, and otherwise it opens.
                        finalHeight = metrics.heightPixels - filterHeightDragClose;
                        filterMask.startAnimation(fadeOut);
                        filterMask.setVisibility(View.GONE);
                    } else {

                        finalHeight = (int) filterOpenHeight;
                        filterMask.startAnimation(fadeIn);
                        filterMask.setVisibility(View.VISIBLE);
                    }

                    // move the filter view and toggle semi-transparency on listings
                    LinearLayout layout = (LinearLayout) a.findViewById(R.id.filter);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    );
                    layoutParams.setMargins(0, finalHeight, 0, 0);
                    layout.setLayoutParams(layoutParams);
                }

                float density = a.getResources().getDisplayMetrics().density;

                if (dy > 0) {
                    // moving down!
                    int filterViewHeight = display.getHeight();
                    int filterTagHeight  = view.getHeight();
                }

                break;
        }

        // Every handled action returns true, so this view keeps receiving the rest of the gesture
        // after ACTION_DOWN.
        return true;
    }

    // offset of the filter handle while dragging, in dp
    private int filterHeightOffsetDp = 80;

}
