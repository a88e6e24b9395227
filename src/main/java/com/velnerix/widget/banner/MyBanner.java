/*
 * Paged image banner that steps to the next page on a timer. setData copies the list, rebuilds all
 * pages and restarts the timer; mNext advances one page and reposts itself, so it runs until the
 * view is detached or restart replaces it. Each page loads its image through ImageLoader and, when
 * tapped, parses the banner's action into an intent that the hosting plugin activity starts.
 */
package com.velnerix.widget.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnerix.bean.BannerBean;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.util.CommandUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of banner images that moves on by itself every few seconds. Tapping a banner runs its
 * action (a web page, a user page or an intent) through CommandUtils.
 */
public class MyBanner extends ViewPager {

    private final List<BannerBean> mBanners = new ArrayList<BannerBean>();
    private long mDurationMs = 5000;

    private final Runnable mNext = new Runnable() {
        @Override
        public void run() {
            // With one banner or none it only reposts; otherwise it wraps from the last page to
            // the first, e.g. page 2 of 3 goes to 0.
            if (mBanners.size() > 1) {
                setCurrentItem((getCurrentItem() + 1) % mBanners.size(), true);
            }
            postDelayed(this, mDurationMs);
        }
    };

    public MyBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mBanners.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final BannerBean banner = mBanners.get(position);
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(banner.image, image);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WXIntent intent = CommandUtils.parseCommand(banner.action);
                        // Nothing happens when the action gives no intent or the view does not sit
                        // in a BasePluginFragmentActivity.
                        if (intent != null && getContext() instanceof BasePluginFragmentActivity) {
                            ((BasePluginFragmentActivity) getContext()).startPluginActivity(intent);
                        }
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // Every page counts as changed after notifyDataSetChanged, so new data replaces
                // all old images.
                return POSITION_NONE;
            }
        });
    }

    public void setData(List<BannerBean> banners) {
        mBanners.clear();
        mBanners.addAll(banners);
        getAdapter().notifyDataSetChanged();
        // Back to the first page without animation, with a full interval before the first step.
        setCurrentItem(0, false);
        restart();
    }

    /**
     * Seconds each banner stays before the next one.
     */
    public void setDurtion(double seconds) {
        // E.g. 2.5 seconds gives 2500 ms; fractions of a millisecond are dropped.
        mDurationMs = (long) (seconds * 1000);
        restart();
    }

    private void restart() {
        // Removing first keeps at most one step pending.
        removeCallbacks(mNext);
        postDelayed(mNext, mDurationMs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching stops the timer; attaching again restarts it.
        removeCallbacks(mNext);
        super.onDetachedFromWindow();
    }
}
