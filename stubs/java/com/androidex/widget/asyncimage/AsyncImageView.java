/*
 * Stand-in for the androidex AsyncImageView widget (not available): an ImageView that loads its
 * image from a URL through the app's own image loader (com.velnerix.imageloader).
 */
package com.androidex.widget.asyncimage;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velnerix.imageloader.core.ImageLoader;

import java.io.File;

public class AsyncImageView extends ImageView {

    public static final int DISKCACHESIZE = 50 * 1024 * 1024;

    public static File mImageDir = new File(Environment.getExternalStorageDirectory(), "velnerix/images");

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAsyncCacheImage(String url) {
        ImageLoader.getInstance().displayImage(url, this);
    }

    public void setAsyncCacheImage(String url, int defaultRes) {
        ImageLoader.getInstance().displayImage(url, this, defaultRes);
    }

    public static void clearCache() {
        ImageLoader.getInstance().clearCache();
    }
}
