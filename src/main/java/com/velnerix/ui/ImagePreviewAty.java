/*
 * Shows one image from a URL in a zoomable view and closes when the image is tapped. ImageLoader
 * does the loading, and its listener retries a failed load after one second. After repeated
 * failures it gives up with a toast, and a cancelled load closes the screen. errorCount is the
 * state that onCreate and the retry chain share.
 */
package com.velnerix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.velnerix.application.VelnerixApp;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.imageloader.core.assist.FailReason;
import com.velnerix.imageloader.core.listener.ImageLoadingListener;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.widget.ZoomImageView;

public class ImagePreviewAty extends BaseAty {
    public static final String EXTRA_IMAGE_URL = "image_url";

    /**
     * Casts ctx without a check, so callers must pass a BasePluginFragmentActivity.
     */
    public static void start(Context ctx, String imageUrl) {
        WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(), ImagePreviewAty.class);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        ((BasePluginFragmentActivity) ctx).startPluginActivity(intent);

    }

    private int errorCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        final ZoomImageView ziv_image = (ZoomImageView) findViewById(R.id.ziv_image);

        final String url = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        // Reset here so each new screen starts with the full retry allowance.
        errorCount = 0;

        setLoadingView();

        loadImage(ziv_image, url);

        ziv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void loadImage(final ZoomImageView ziv_image, final String url) {
        ImageLoader.getInstance().displayImage(url, ziv_image, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // errorCount is checked before it is increased: failures seen at 0, 1 and 2 each
                // schedule a reload, and the fourth failure, seen at 3, ends the screen, making
                // four load attempts in all.
                if (errorCount < 3) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadImage(ziv_image, url);
                        }
                    }, 1000);
                } else {
                    showToast(R.string._image_load_fail);
                    finish();
                }
                errorCount++;
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                // The loading view is hidden at once, while the bitmap reaches the view one second
                // later.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                ziv_image.setImageBitmap(loadedImage);
                            }
                        }, 1000);
                hideLoadingView();
            }

            // A cancelled load closes the screen instead of retrying.
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                finish();
            }

        });
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }

}
