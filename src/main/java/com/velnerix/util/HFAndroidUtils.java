package com.velnerix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.velnerix.magicsdk.core.Size;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HFAndroidUtils {

    /**
     * Decodes an image from an http(s) URL, a content/file/resource URI or a plain file path. Null
     * for an empty argument or when loading or decoding fails. Network loads block: call off the
     * main thread.
     */
    public static Bitmap createBitmap(Context context, String image) {
        if (TextUtils.isEmpty(image)) {
            return null;
        }
        InputStream in = null;
        try {
            String scheme = Uri.parse(image).getScheme();
            if (scheme == null) {
                return BitmapFactory.decodeFile(image);
            }
            if (scheme.startsWith("http")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(image).openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(10 * 1000);
                in = conn.getInputStream();
            } else {
                in = context.getContentResolver().openInputStream(Uri.parse(image));
            }
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogTools.e("HFAndroidUtils", e);
            return null;
        } finally {
            CloseUtil.close(in);
        }
    }

    public static Size getScreenSize_Size(Context context) {
        return new Size(AndroidUtils.getScreenWidth(context), AndroidUtils.getScreenHeight(context));
    }
}
