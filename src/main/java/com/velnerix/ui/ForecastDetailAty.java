/*
 * Hosts one ForecastDetailFragment in a single container and is opened only through the plugin
 * loader, with the MediaBean under KEY_FORECAST. Each resume checks the app-wide sIsREC flag and
 * shows or hides a half-transparent, full-size overlay that takes all touches meant for the
 * fragment. Activity results are passed on to every fragment it holds.
 */
package com.velnerix.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.MediaBean;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.ui.fragment.ForecastDetailFragment;

import java.util.List;

public class ForecastDetailAty extends BaseAty {

    public static final String KEY_FORECAST = "video";
    private TextView lock;

    /**
     * Does nothing when ctx is not a BasePluginFragmentActivity, so other callers get neither a
     * screen nor an error.
     */
    public static void newInstance(Context ctx, MediaBean item) {
        if (ctx instanceof BasePluginFragmentActivity) {
            WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(), ForecastDetailAty.class);
            intent.putExtra(KEY_FORECAST, item);
            ((BasePluginFragmentActivity) ctx).startPluginActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        // After a restore the fragment manager re-creates the saved fragment itself; adding
        // another here would stack two copies in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ForecastDetailFragment(), "forecast_detail").commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (VelnerixApp.sIsREC) {
            // The overlay is built once, on the first resume that needs it, and later resumes only
            // switch it between VISIBLE and GONE.
            if (lock == null) {
                lock = new TextView(that);
                lock.setText(R.string._lock_screen);
                lock.setTextColor(Color.WHITE);
                lock.setTextSize(15);
                lock.setGravity(Gravity.CENTER);
                lock.setBackgroundResource(R.color.bg_half_tran);
                // 这行代码需设， 强制所有touch事件由lock截获
                lock.setClickable(true);
                // MATCH_PARENT for both sizes, so the overlay covers the whole fragment
                // container.
                ViewGroup.LayoutParams lockParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((ViewGroup) findViewById(R.id.container)).addView(lock, lockParams);
            } else {
                lock.setVisibility(View.VISIBLE);
            }
        } else {
            // GONE, so the hidden overlay also takes no layout space.
            if (lock != null) {
                lock.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list can hold null entries, which the loop skips; each remaining fragment gets the
        // same request code, result code and data.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (null != fragments) {
            for (Fragment f : fragments) {
                if (null != f)
                    f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
