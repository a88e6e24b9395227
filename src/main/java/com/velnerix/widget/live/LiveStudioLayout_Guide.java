/*
 * Shows a one-time full-screen guide overlay before a live session starts, then hands control to
 * the caller's OnLiveStartListener. showGuide reads a boolean preference. If it is already set,
 * the listener runs at once and null is returned. Otherwise a new instance inflates the guide,
 * adds itself to a WindowManager through attachToWindow and waits for a tap on the action view;
 * that tap removes the overlay, sets the preference and runs the listener. isAttached tracks
 * whether the view is in a window, and the guide's frame animation plays only while it is
 * attached.
 */
package com.velnerix.widget.live;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.PrefHFUtils;

public class LiveStudioLayout_Guide extends LinearLayout{

    /**
     * Preference key that becomes true once the guide's action view has been tapped.
     */
    private static final String KEY_LIVE_GUIDE = "live_guide";

    private boolean isAttached;
    private WindowManager wManager;
    private WindowManager.LayoutParams wmParams;
    private OnLiveStartListener liveStartListener;

    /**
     * Returns null when the guide was already seen; in that case the listener has run
     * synchronously inside this call, so callers must check the result before using it.
     */
    @Nullable
    public static LiveStudioLayout_Guide showGuide(@NonNull Context context, @NonNull OnLiveStartListener l) {
        boolean isGuide = PrefHFUtils.getInstance(context).getBoolean(KEY_LIVE_GUIDE, false);

        LiveStudioLayout_Guide layoutGuide = null;

        if (isGuide) {
            if (l != null)
                l.onStart();
        } else {
            layoutGuide = new LiveStudioLayout_Guide(context, l);
            layoutGuide.attachToWindow();
        }

        return layoutGuide;
    }

    /**
     * Private, so instances come only from showGuide, which attaches them right away.
     */
    private LiveStudioLayout_Guide(Context context, OnLiveStartListener l) {
        super(context);
        liveStartListener = l;
        init(context);
    }

    private AnimationDrawable drawable;

    private void init(final Context ctx) {
        View guideView = inflate(ctx,  R.layout.view_liveroom_guide, this);
        ImageView ivGuide = (ImageView) guideView.findViewById(R.id.iv_live_guide);
        View vTop = guideView.findViewById(R.id.v_top);
        //ActionButton 位于状态栏下方，而本 layout 是全屏的，所以热区高度需要加上状态栏高度。
        vTop.getLayoutParams().height = AndroidUtils.getStatusBarHeight(ctx) + ctx.getResources().getDimensionPixelSize(R.dimen.action_button_params_y2) - AndroidUtils.dip2px(ctx, 4);

        View vAction = guideView.findViewById(R.id.v_action);
        vAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the overlay before onStart means the guide is gone before the live flow
                // begins. Writing the preference makes every later showGuide skip straight to the
                // listener.
                detachFromWindow();
                PrefHFUtils.getInstance(ctx).addBoolean(KEY_LIVE_GUIDE, true);
                if (liveStartListener != null)
                    liveStartListener.onStart();
            }
        });

        // The cast requires the layout's guide image to be an AnimationDrawable; the attach and
        // detach callbacks below start and stop it.
        drawable = (AnimationDrawable) ivGuide.getDrawable();
    }

    public LiveStudioLayout_Guide attachToWindow() {
        // The guard keeps the same view from being added to the WindowManager twice, which the
        // WindowManager rejects.
        if (!isAttached) {

            // The window manager and params are built once and reused on later attaches.
            if (wManager == null) {
                if (getContext() instanceof Activity) {
                    wManager = ((Activity) getContext()).getWindowManager();
                } else {
                    wManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                }
            }

            if (wmParams == null) {
                wmParams = new WindowManager.LayoutParams();

                // An Activity context gives a window tied to that activity. Otherwise an app-level
                // type is used: TYPE_APPLICATION_OVERLAY from O, TYPE_TOAST from KitKat, TYPE_PHONE
                // before it.
                if (getContext() instanceof Activity) {
                    wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                    } else {
                        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    }
                }

                // Not focusable, so key input stays with the app. Not touch-modal, so touches
                // outside the overlay reach the windows behind it. Layout-in-screen plus
                // fullscreen make it cover the status bar area, which is why the hot zone above
                // adds the status bar height.
                wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                ;

                // Translucent, so the transparent parts of the guide show the screen beneath.
                wmParams.format = PixelFormat.TRANSLUCENT;
                wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            }

            wManager.addView(this, wmParams);
            isAttached = true;
        }
        return this;
    }

    /**
     * isAttached is cleared even when nothing was removed, so a later attachToWindow adds the view
     * again.
     */
    public void detachFromWindow() {
        if (wManager != null && isAttached)
            wManager.removeView(this);
        isAttached = false;
    }

    /**
     * These callbacks also set isAttached, so it follows the view's real attach state, and the
     * animation runs only while the view is on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        if (drawable!=null)
            drawable.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttached = false;
        if (drawable!=null)
            drawable.stop();
    }

    public interface OnLiveStartListener {
        void onStart();
    }

}
