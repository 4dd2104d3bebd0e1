// Stand-in for the SlidingMenu library: a small working replacement that wraps an activity's content and shows a left menu and a right (secondary) menu over it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The menu set in RIGHT mode goes on the right, else on the left; the secondary menu always goes
 * on the right. showMenu opens the side the mode names; a tap on the uncovered strip of content,
 * or a fling when sliding is enabled and the touch mode allows it, slides back.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout content, left, right;
    private final View dim;
    private final GestureDetector flings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The open menu's pane, or null while the content shows. */
    private FrameLayout showing;
    private int mode = LEFT, touchModeAbove = TOUCHMODE_MARGIN, behindOffset;
    private boolean slidingEnabled = true;
    private OnOpenListener openListener, secondaryOpenListener;
    private OnCloseListener closeListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
        content = new FrameLayout(context);
        dim = new View(context);
        left = pane(context, Gravity.LEFT);
        right = pane(context, Gravity.RIGHT);
        addView(content);
        addView(dim);
        addView(left);
        addView(right);
        dim.setVisibility(GONE);
        dim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
        setFadeDegree(0.33f);
        flings = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                return Math.abs(velocityX) > Math.abs(velocityY) && slide(down, velocityX > 0);
            }
        });
    }

    private static FrameLayout pane(Context context, int gravity) {
        FrameLayout pane = new FrameLayout(context);
        pane.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
        pane.setBackgroundColor(Color.DKGRAY);
        pane.setClickable(true);
        pane.setVisibility(GONE);
        return pane;
    }

    /** Moves the activity's content (SLIDING_CONTENT) or whole window (SLIDING_WINDOW) into this view. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) (slideStyle == SLIDING_WINDOW ? activity.getWindow().getDecorView()
                : activity.findViewById(android.R.id.content));
        while (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            parent.removeViewAt(0);
            content.addView(child);
        }
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        fill(mode == RIGHT ? right : left, layoutRes);
    }

    public void setSecondaryMenu(int layoutRes) {
        fill(right, layoutRes);
    }

    private void fill(FrameLayout pane, int layoutRes) {
        pane.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, pane, true);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setShadowWidthRes(int resId) {
        float width = getResources().getDimension(resId);
        left.setElevation(width);
        right.setElevation(width);
    }

    /** The width of content left uncovered by an open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) left.getLayoutParams()).rightMargin = behindOffset;
        ((LayoutParams) right.getLayoutParams()).leftMargin = behindOffset;
        requestLayout();
    }

    /** How far the content darkens while a menu is open, 0 to 1. */
    public void setFadeDegree(float degree) {
        dim.setBackgroundColor(Color.argb(Math.round(degree * 255), 0, 0, 0));
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    /** Called when the right menu opens, in place of the OnOpenListener. */
    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    /** Called once the menu has slid away, after the current main-thread work. */
    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void toggle(boolean animate) {
        toggle();
    }

    public void showMenu() {
        show(mode == RIGHT ? right : left);
    }

    public void showSecondaryMenu() {
        show(right);
    }

    public boolean isMenuShowing() {
        return showing != null;
    }

    public boolean isSecondaryMenuShowing() {
        return showing == right;
    }

    private void show(FrameLayout pane) {
        if (showing == pane) {
            return;
        }
        showContent();
        showing = pane;
        pane.setVisibility(VISIBLE);
        dim.setVisibility(VISIBLE);
        OnOpenListener listener = pane == right && secondaryOpenListener != null ? secondaryOpenListener : openListener;
        if (listener != null) {
            listener.onOpen();
        }
    }

    public void showContent() {
        if (showing == null) {
            return;
        }
        showing.setVisibility(GONE);
        dim.setVisibility(GONE);
        showing = null;
        if (closeListener != null) {
            closeListener.onClose();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (closedListener != null) {
                    closedListener.onClosed();
                }
            }
        });
    }

    /** A fling: towards an open menu's side closes it; from the content it opens the menu it uncovers. */
    private boolean slide(MotionEvent down, boolean towardsRight) {
        if (!slidingEnabled) {
            return false;
        }
        if (showing != null) {
            if (towardsRight != (showing == right)) {
                return false;
            }
            showContent();
            return true;
        }
        if (touchModeAbove == TOUCHMODE_NONE || (touchModeAbove == TOUCHMODE_MARGIN
                && Math.min(down.getX(), getWidth() - down.getX()) > getResources().getDisplayMetrics().density * 48)) {
            return false;
        }
        if (towardsRight && mode != RIGHT) {
            show(left);
        } else if (!towardsRight && mode != LEFT) {
            show(right);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return flings.onTouchEvent(event);
    }
}
