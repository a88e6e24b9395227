package com.velnerix.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.widget.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Clips the picture at the "image-path" extra: the picture can be zoomed and moved under a frame
 * of the outputX:outputY shape; "use" writes the framed part, outputX x outputY, as a JPEG and
 * returns its path in "image-path" with RESULT_OK. Cancel or back returns RESULT_CANCELED.
 */
public class ClipPictureActivity extends BaseAty implements View.OnClickListener {

    private static final int MAX_SIDE = 1600;

    private ZoomImageView ziv_image;
    private View v_clip_frame;
    private Bitmap mBitmap;
    private int mOutputX;
    private int mOutputY;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_picture);
        ziv_image = (ZoomImageView) findViewById(R.id.ziv_image);
        v_clip_frame = findViewById(R.id.v_clip_frame);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        mOutputX = getIntent().getIntExtra("outputX", 512);
        mOutputY = getIntent().getIntExtra("outputY", 512);
        mBitmap = decode(getIntent().getStringExtra("image-path"));
        if (mBitmap == null) {
            showToast(R.string._image_load_fail);
            finish();
            return;
        }
        // The frame and the picture's first fit need the laid-out size.
        ziv_image.post(new Runnable() {
            @Override
            public void run() {
                int w = ziv_image.getWidth() * 9 / 10;
                int h = w * mOutputY / mOutputX;
                if (h > ziv_image.getHeight() * 9 / 10) {
                    h = ziv_image.getHeight() * 9 / 10;
                    w = h * mOutputX / mOutputY;
                }
                v_clip_frame.setLayoutParams(new FrameLayout.LayoutParams(w, h, android.view.Gravity.CENTER));
                ziv_image.setImageBitmap(mBitmap);
            }
        });
    }

    private static Bitmap decode(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok && ziv_image.getDrawable() != null && v_clip_frame.getWidth() > 0) {
            // What the frame shows, drawn at the output size: the frame's part of the view, with
            // the picture through the view's image matrix and black where it does not reach.
            Bitmap out = Bitmap.createBitmap(mOutputX, mOutputY, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(Color.BLACK);
            canvas.scale((float) mOutputX / v_clip_frame.getWidth(), (float) mOutputY / v_clip_frame.getHeight());
            canvas.translate(-v_clip_frame.getLeft(), -v_clip_frame.getTop());
            canvas.concat(ziv_image.getImageMatrix());
            ziv_image.getDrawable().draw(canvas);
            File file = new File(getCacheDir(), "clip_picture.jpg");
            try (FileOutputStream stream = new FileOutputStream(file)) {
                out.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            } catch (Exception e) {
                showToast(R.string._image_load_fail);
                return;
            }
            setResult(Activity.RESULT_OK, new Intent().putExtra("image-path", file.getPath()));
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }
}
