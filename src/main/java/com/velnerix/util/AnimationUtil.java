/*
 * Shows a TextView as a temporary sliding notice: downAnimation sets its text, makes it visible
 * and plays hide_down, then a background thread waits, posts upAnimation to the UI thread, waits
 * again and posts hiding the view. From call to GONE takes about 2.5 seconds.
 */
package com.velnerix.util;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.velnerix.huangfeng.R;

public class AnimationUtil {

    //down animation
    public static void downAnimation(final Activity context, final TextView toastView, String updateStr) {
        Animation downAnimation = AnimationUtils.loadAnimation(context, R.anim.hide_down);
        toastView.setAnimation(downAnimation);
        toastView.setVisibility(View.VISIBLE);
        toastView.setText(updateStr);
        downAnimation.start();
        // Waiting happens on a separate thread so the sleeps never block the UI thread; each view
        // change is posted back with runOnUiThread.
        new Thread() {
            public void run() {
                try {
                    sleep(1500);
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upAnimation(context, toastView);
                        }
                    });
                    // Gives the hide_up animation 1000 ms to play before the view is set GONE.
                    sleep(1000);
                    Looper.prepare();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toastView.setVisibility(View.GONE);
                        }
                    });
                    Looper.myLooper().quit();
                    Looper.loop();
                } catch (InterruptedException e) {
                }
            }
        }.start();
    }

    //up animation
    public static void upAnimation(Context context, TextView toastView) {
        Animation upAnimation = AnimationUtils.loadAnimation(context, R.anim.hide_up);
        toastView.setAnimation(upAnimation);
        upAnimation.start();
    }
}
