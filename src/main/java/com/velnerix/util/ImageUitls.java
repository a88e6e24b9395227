package com.velnerix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUitls {

    /** Longest side, in pixels, of an image that compressImage writes. */
    private static final int MAX_SIDE = 1280;
    /** Target size, in bytes, of the JPEG that compressImage writes. */
    private static final long MAX_FILE_SIZE = 100 * 1024;

    /**
     * Writes srcPath to destPath as a JPEG, scaled down by powers of two to at most MAX_SIDE
     * pixels a side, at the best quality that stays within MAX_FILE_SIZE (or quality 10).
     */
    public static void compressImage(String srcPath, String destPath) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + srcPath);
        }
        byte[] data = compressToJpeg(bitmap, MAX_FILE_SIZE);
        bitmap.recycle();
        FileOutputStream out = new FileOutputStream(destPath);
        try {
            out.write(data);
        } finally {
            CloseUtil.close(out);
        }
    }

    /**
     * The bitmap re-encoded as a JPEG of at most maxSize bytes (or quality 10) and decoded back.
     */
    public static Bitmap compressQualityImage(Bitmap bitmap, long maxSize) {
        byte[] data = compressToJpeg(bitmap, maxSize);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Bytes the bitmap's pixels take in memory.
     */
    public static long getBitmapSize(Bitmap bitmap) {
        return (long) bitmap.getRowBytes() * bitmap.getHeight();
    }

    private static byte[] compressToJpeg(Bitmap bitmap, long maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() > maxSize && quality > 10) {
            quality -= 10;
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return baos.toByteArray();
    }
}
