/*
 * Floating button shown in a window of its own. Builder picks the window parameters and type, and
 * the private constructor places the window at one of the POSITION_ spots, wraps the content view
 * and adds the window at once. onTouchEvent moves the window by changing mParams and calling
 * updateViewLayout, and on release snaps it to the left or right edge; presses without a drag
 * reach FrameLayout as ordinary clicks. mMenu, when set, is closed as soon as a drag starts.
 */
package com.velnerix.widget.circularfloatingactionmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Round button in a window of its own above the app, which the finger can drag; released, it
 * moves to the nearer side of the screen. A FloatingActionMenu attached to it opens on tap.
 */
public class FloatingActionButton extends FrameLayout {

    public static final int POSITION_BOTTOM_RIGHT = 4;

    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mParams;
    private final int mTouchSlop;
    private boolean mAttached;
    private boolean mDragging;
    private float mDownRawX;
    private float mDownRawY;
    /**
     * Window position at ACTION_DOWN; moves are applied as offsets from it.
     */
    private int mDownX;
    private int mDownY;
    FloatingActionMenu mMenu;

    private FloatingActionButton(Context context, WindowManager.LayoutParams params, int position, View contentView) {
        super(context);
        mWindowManager = getWindowManager(context);
        mParams = params;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int margin = dp(context, 16);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Column and row of each POSITION_ constant: 0 left/top, 1 centre, 2 right/bottom.
        int column = "12221000".charAt(position - 1) - '0';
        int row = "00122210".charAt(position - 1) - '0';
        // Top-left gravity makes x and y pixel offsets from the screen's top-left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // params.width is taken as the button's pixel size: a 1080 px screen and a 168 px button
        // give x 456 when centred or 912 on the right.
        params.x = column == 0 ? 0 : column == 1 ? (screenWidth - params.width) / 2 : screenWidth - params.width;
        // Room is left above a top button for a menu that opens upwards.
        params.y = row == 0 ? margin + FloatingActionMenu.radius(context) : row == 1
                ? (screenHeight - params.height) / 2 : screenHeight - params.height - margin;
        setClickable(true);
        addView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The window is added here, so building the button shows it.
        mWindowManager.addView(this, params);
        mAttached = true;
    }

    static WindowManager getWindowManager(Context context) {
        // An activity's own window manager ties the window to that activity; any other context
        // uses the application's window service.
        return context instanceof Activity ? ((Activity) context).getWindowManager()
                : (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    static int dp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    WindowManager.LayoutParams getWindowParams() {
        return mParams;
    }

    public void detach() {
        // mAttached makes repeated calls do nothing.
        if (mAttached) {
            mWindowManager.removeView(this);
            mAttached = false;
        }
    }

    /**
     * Adds the window again, which puts the button above windows added after it.
     */
    public void refresh() {
        if (mAttached) {
            mWindowManager.removeView(this);
            mWindowManager.addView(this, mParams);
        }
    }

    boolean isOnRight() {
        // True when the button's centre lies right of the screen middle: x 600 and width 168 on a
        // 1080 px screen give 684 > 540.
        return mParams.x + mParams.width / 2 > getResources().getDisplayMetrics().widthPixels / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownX = mParams.x;
                mDownY = mParams.y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates, because the view moves with the window and view-relative
                // positions would shift under the finger.
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                    // The pressed look set on ACTION_DOWN is cleared; the later events of a drag
                    // never reach FrameLayout, so no click follows.
                    setPressed(false);
                    if (mMenu != null && mMenu.isOpen()) {
                        mMenu.close(false);
                    }
                }
                if (mDragging) {
                    mParams.x = mDownX + (int) dx;
                    mParams.y = mDownY + (int) dy;
                    mWindowManager.updateViewLayout(this, mParams);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Snaps to x 0 or the right edge, keeping y where it was dropped.
                    mParams.x = isOnRight() ? getResources().getDisplayMetrics().widthPixels - mParams.width : 0;
                    mWindowManager.updateViewLayout(this, mParams);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public static class Builder {
        private final Context mContext;
        private View mContentView;
        private boolean mSystemOverlay;
        private WindowManager.LayoutParams mParams;
        private int mPosition = POSITION_BOTTOM_RIGHT;
        private int mBackgroundResId;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Window parameters for the button: 56 dp square, not focusable, touches outside it going
         * to the windows behind.
         */
        public static WindowManager.LayoutParams getDefaultSystemWindowParams(Context context) {
            int size = dp(context, 56);
            // An activity gets an attached dialog window; other contexts get an overlay window
            // from API level O on and a toast window before it.
            int type = context instanceof Activity ? WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
                    : Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST;
            // Not focusable, so keys stay with the window behind; not touch modal, so touches
            // outside the button pass on; placed against the whole screen.
            return new WindowManager.LayoutParams(size, size, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.RGBA_8888);
        }

        public Builder setContentView(View contentView) {
            mContentView = contentView;
            return this;
        }

        /**
         * False keeps the button a panel of the activity's own window instead of an overlay.
         */
        public Builder setSystemOverlay(boolean systemOverlay) {
            mSystemOverlay = systemOverlay;
            return this;
        }

        public Builder setLayoutParams(WindowManager.LayoutParams params) {
            mParams = params;
            return this;
        }

        public Builder setPosition(int position) {
            mPosition = position;
            return this;
        }

        public Builder setBackgroundDrawable(int resId) {
            mBackgroundResId = resId;
            return this;
        }

        public FloatingActionButton build() {
            // Params given through setLayoutParams are used as they are and changed by the
            // constructor, gravity, x and y included.
            WindowManager.LayoutParams params = mParams != null ? mParams : getDefaultSystemWindowParams(mContext);
            // With an activity and no overlay, which is the default, the window becomes a panel of
            // the activity; other contexts keep the type they have.
            if (!mSystemOverlay && mContext instanceof Activity) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            }
            FloatingActionButton button = new FloatingActionButton(mContext, params, mPosition, mContentView);
            if (mBackgroundResId != 0) {
                button.setBackgroundResource(mBackgroundResId);
            }
            return button;
        }
    }
}
