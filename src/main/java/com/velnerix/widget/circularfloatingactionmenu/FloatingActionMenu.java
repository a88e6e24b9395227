/*
 * Runs a menu of sub-action views, each in its own WindowManager window, that slide out from the
 * centre of the main FloatingActionButton to points on an arc and back.
 * resetAngleAndReverseSubActionItems works out each item's target top-left from the button's
 * current window, open adds the windows at the button's centre and animates them out, and close
 * animates them back in and removes the windows when its animation ends. Only one ValueAnimator is
 * kept at a time, and starting a new one ends the running one first, so the old one's end work
 * runs before the new one begins.
 */
package com.velnerix.widget.circularfloatingactionmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Sub-action buttons that fan out on an arc around a FloatingActionButton, each in a window of
 * its own. Tapping the main button opens or closes the menu. On the left side of the screen the
 * arc is mirrored.
 */
public class FloatingActionMenu {

    /**
     * Animation length in milliseconds for animated calls; non-animated calls run the same
     * animator with a duration of zero.
     */
    private static final int DURATION = 250;

    private final Context mContext;
    private final FloatingActionButton mMainActionView;
    private final WindowManager mWindowManager;
    /**
     * Kept in the order added; the index sets an item's place along the arc.
     */
    private final List<Item> mItems = new ArrayList<Item>();
    private final int mStartAngle;
    private final int mEndAngle;
    /**
     * Set when open starts and cleared when close starts, so it turns false while the closing
     * windows are still on screen.
     */
    private boolean mOpen;
    /**
     * The running open or close animation, or null when none is running.
     */
    private ValueAnimator mAnimator;
    private MenuStateChangeListener mStateChangeListener;

    /**
     * Both callbacks fire as the animation starts, not when it ends.
     */
    public interface MenuStateChangeListener {
        void onMenuOpened(FloatingActionMenu menu);

        void onMenuClosed(FloatingActionMenu menu);
    }

    public interface OpenMenuOnAnimationEndListener {
        void execute();
    }

    public interface CloseMenuOnAnimationEndListener {
        void execute();
    }

    /**
     * x and y are the item's target top-left on the screen; params.x and params.y are where it is
     * drawn at the moment.
     */
    private static class Item {
        final View view;
        final WindowManager.LayoutParams params;
        int x;
        int y;

        Item(View view, WindowManager.LayoutParams params) {
            this.view = view;
            this.params = params;
        }
    }

    /**
     * Links itself to the button through mMenu and sets the button's click listener, which
     * replaces any listener set on it before.
     */
    private FloatingActionMenu(Context context, FloatingActionButton mainActionView, int startAngle, int endAngle) {
        mContext = context;
        mMainActionView = mainActionView;
        mWindowManager = FloatingActionButton.getWindowManager(context);
        mStartAngle = startAngle;
        mEndAngle = endAngle;
        mainActionView.mMenu = this;
        mainActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOpen) {
                    close(true);
                } else {
                    // Targets are worked out again before every open, so the items follow the
                    // button if it has moved or changed sides.
                    resetAngleAndReverseSubActionItems().open(true);
                }
            }
        });
    }

    static int radius(Context context) {
        return FloatingActionButton.dp(context, 80);
    }

    /**
     * The item takes the main button's window type. It is neither focusable nor touch-modal, so
     * touches outside it reach the windows behind. Its target stays at 0,0 until
     * resetAngleAndReverseSubActionItems runs.
     */
    public FloatingActionMenu addSubActionView(View view, int width, int height) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                mMainActionView.getWindowParams().type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.RGBA_8888);
        // TOP|LEFT makes params.x and params.y offsets from the top-left corner, as place and the
        // targets expect.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        mItems.add(new Item(view, params));
        return this;
    }

    /**
     * Places the items on the arc for the side of the screen the main button is on now: on the
     * right from the start to the end angle, on the left mirrored, so the first item stays at the
     * same end of the arc.
     */
    public FloatingActionMenu resetAngleAndReverseSubActionItems() {
        WindowManager.LayoutParams main = mMainActionView.getWindowParams();
        int cx = main.x + main.width / 2;
        int cy = main.y + main.height / 2;
        boolean right = isOnRight();
        int count = mItems.size();
        for (int i = 0; i < count; i++) {
            Item item = mItems.get(i);
            // Angles are spread evenly from start to end, so 180 to 270 with three items gives
            // 180, 225 and 270; a single item sits at the start angle, and this also keeps count -
            // 1 from being zero.
            float angle = count == 1 ? mStartAngle : mStartAngle + i * (float) (mEndAngle - mStartAngle) / (count - 1);
            if (!right) {
                // Mirroring across the vertical axis turns 180, 225 and 270 into 0, -45 and -90.
                // Since screen y grows downward, the arc then runs from the right to straight up
                // instead of from the left to straight up.
                angle = 180 - angle;
            }
            double rad = Math.toRadians(angle);
            // Takes half the item's size off its centre point: with cx 500, a radius of 200 px,
            // angle 180 and an item 120 px wide, x = 500 - 200 - 60 = 240.
            item.x = cx + (int) (radius(mContext) * Math.cos(rad)) - item.params.width / 2;
            item.y = cy + (int) (radius(mContext) * Math.sin(rad)) - item.params.height / 2;
        }
        return this;
    }

    public void open(boolean animated) {
        open(animated, null);
    }

    /**
     * Nothing happens if the menu is already open; the listener is not called in that case.
     */
    public void open(boolean animated, final OpenMenuOnAnimationEndListener listener) {
        if (mOpen) {
            return;
        }
        mOpen = true;
        // If a close is still running, ending it removes its windows now, so the same views can be
        // added again below.
        if (mAnimator != null) {
            mAnimator.end();
        }
        for (Item item : mItems) {
            // Each item is placed at the button's centre with zero alpha before its window is
            // added, so it does not appear at its target first.
            place(item, 0f);
            mWindowManager.addView(item.view, item.params);
        }
        if (mStateChangeListener != null) {
            mStateChangeListener.onMenuOpened(this);
        }
        animate(0f, 1f, animated, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.execute();
                }
            }
        });
    }

    public void close(boolean animated) {
        close(animated, null);
    }

    /**
     * The listener runs once the items are gone, at once if the menu was not open.
     */
    public void close(boolean animated, final CloseMenuOnAnimationEndListener listener) {
        if (!mOpen) {
            if (listener != null) {
                listener.execute();
            }
            return;
        }
        mOpen = false;
        if (mStateChangeListener != null) {
            mStateChangeListener.onMenuClosed(this);
        }
        // Copies the list so that only the views shown at this moment are removed, even if items
        // are added while the menu closes.
        final List<Item> items = new ArrayList<Item>(mItems);
        animate(1f, 0f, animated, new Runnable() {
            @Override
            public void run() {
                for (Item item : items) {
                    mWindowManager.removeView(item.view);
                }
                if (listener != null) {
                    listener.execute();
                }
            }
        });
    }

    /**
     * A fresh copy of the items means the update listener moves only the items that exist when the
     * animation starts.
     */
    private void animate(float from, float to, boolean animated, final Runnable end) {
        if (mAnimator != null) {
            mAnimator.end();
        }
        final List<Item> items = new ArrayList<Item>(mItems);
        mAnimator = ValueAnimator.ofFloat(from, to);
        // A duration of zero jumps to the final value, and the end callback still runs.
        mAnimator.setDuration(animated ? DURATION : 0);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for (Item item : items) {
                    place(item, (Float) animation.getAnimatedValue());
                    mWindowManager.updateViewLayout(item.view, item.params);
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before end runs, so an open or close started from a listener can set its
                // own animator without this one being ended again or its new animator being wiped.
                mAnimator = null;
                end.run();
            }
        });
        mAnimator.start();
    }

    /**
     * Puts the item the given fraction of the way from the main button's centre to its place.
     */
    private void place(Item item, float fraction) {
        WindowManager.LayoutParams main = mMainActionView.getWindowParams();
        // The start point centres the item on the button: button at x 100 and 60 wide, item 40
        // wide, gives startX 110; with a target of 10 and fraction 0.5, x = 110 + (10 - 110) * 0.5
        // = 60.
        int startX = main.x + (main.width - item.params.width) / 2;
        int startY = main.y + (main.height - item.params.height) / 2;
        item.params.x = startX + (int) ((item.x - startX) * fraction);
        item.params.y = startY + (int) ((item.y - startY) * fraction);
        // Alpha follows the fraction, so items fade in as they move out and fade out on the way
        // back.
        item.view.setAlpha(fraction);
    }

    public boolean isOpen() {
        return mOpen;
    }

    /**
     * Removes all items; an open menu's items leave the screen at once.
     */
    public void clearSubActionItems() {
        // Ending a running close here removes its windows and leaves the flag false, so the loop
        // below is skipped. Ending a running open leaves the flag true, so the windows are removed
        // here. The state listener is not called in either case.
        if (mAnimator != null) {
            mAnimator.end();
        }
        if (mOpen) {
            for (Item item : mItems) {
                mWindowManager.removeView(item.view);
            }
            mOpen = false;
        }
        mItems.clear();
    }

    public void setStateChangeListener(MenuStateChangeListener listener) {
        mStateChangeListener = listener;
    }

    public boolean isOnRight() {
        return mMainActionView.isOnRight();
    }

    public View getMainActionView() {
        return mMainActionView;
    }

    public static class Builder {
        private final Context mContext;
        /**
         * Each entry holds a view, a width and a height, applied in order by build.
         */
        private final List<Object[]> mSubActions = new ArrayList<Object[]>();
        private int mStartAngle = 180;
        private int mEndAngle = 270;
        private FloatingActionButton mActionView;

        /**
         * The items are always windows of the same kind as the main button's, so the overlay flag
         * follows from the button.
         */
        public Builder(Context context, boolean systemOverlay) {
            mContext = context;
        }

        public Builder addSubActionView(View view, int width, int height) {
            mSubActions.add(new Object[]{view, width, height});
            return this;
        }

        public Builder setStartAngle(int startAngle) {
            mStartAngle = startAngle;
            return this;
        }

        public Builder setEndAngle(int endAngle) {
            mEndAngle = endAngle;
            return this;
        }

        public Builder attachTo(FloatingActionButton actionView) {
            mActionView = actionView;
            return this;
        }

        public FloatingActionMenu build() {
            FloatingActionMenu menu = new FloatingActionMenu(mContext, mActionView, mStartAngle, mEndAngle);
            for (Object[] subAction : mSubActions) {
                menu.addSubActionView((View) subAction[0], (Integer) subAction[1], (Integer) subAction[2]);
            }
            // Targets are worked out before the menu is returned, so the first open has positions
            // to move to.
            return menu.resetAngleAndReverseSubActionItems();
        }
    }
}
