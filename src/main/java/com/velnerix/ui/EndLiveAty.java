/*
 * Shows a summary screen for a finished live broadcast, filling a cover image, title, view count,
 * like count and duration from the MediaBean passed in the launch intent. CreditEngine formats
 * each count, the main color tints it, and string resources are joined around it. The single
 * button starts a share of the same MediaBean. Once sharing ends, the base class calls
 * onFinishShare, which opens the home screen through the plugin loader and closes this one.
 */
package com.velnerix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.androidex.widget.asyncimage.AsyncImageView;
import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.MediaBean;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.engine.CreditEngine;
import com.velnerix.huangfeng.R;

public class EndLiveAty extends BaseMultipleShareAty {
    private static final String KEY_VIDEO = "video";
    private AsyncImageView iv_bg;
    private TextView tv_title;
    private TextView tv_vv_count;
    private TextView tv_like_count;
    private TextView tv_duration;
    private int textColor;

    /**
     * Uses the application context, so FLAG_ACTIVITY_NEW_TASK is needed for startActivity to
     * accept the launch; the bean travels as a Serializable extra under KEY_VIDEO.
     */
    public static void start(Context context, MediaBean video) {
        Intent intent = new Intent(context.getApplicationContext(), EndLiveAty.class);
        intent.putExtra(KEY_VIDEO, video);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_live);

        iv_bg = (AsyncImageView) findViewById(R.id.iv_bg);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_vv_count = (TextView) findViewById(R.id.tv_vv_count);
        tv_like_count = (TextView) findViewById(R.id.tv_like_count);
        tv_duration = (TextView) findViewById(R.id.tv_duration);

        findViewById(R.id.tv_back_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bean is read from the intent again at click time; a launch without the extra
                // passes null to startShare.
                startShare((MediaBean) getIntent().getSerializableExtra(KEY_VIDEO));
            }
        });
        // Must be set before updateView, which uses it for every count span.
        textColor = getResources().getColor(R.color.main_color);
        updateView();
    }

    @Override
    protected void onFinishShare(MediaBean item) {
        WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(), HomeAty.class);
        startPluginActivity(intent);
        finish();
    }

    private void updateView() {
        MediaBean video = (MediaBean) getIntent().getSerializableExtra(KEY_VIDEO);
        // Without the extra, every view keeps whatever the layout gives it.
        if (null == video) {
            return;
        }
        iv_bg.setAsyncCacheImage(video.getCoverUrl(), com.velnerix.base.R.drawable.ic_default_logo);
        tv_title.setText(video.title);

        // setText replaces the earlier text and append then adds the suffix after the number, so
        // only the number is tinted.
        SpannableString ssVV = new SpannableString(CreditEngine.getCredit4Show(video.vv));
        ssVV.setSpan(new ForegroundColorSpan(textColor), 0, ssVV.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_vv_count.setText(ssVV);
        tv_vv_count.append(getString(R.string._live_end_count));

        // The like line is built as part1, tinted count, part2; setText with the first part clears
        // any older text before the two appends.
        tv_like_count.setText(R.string._live_end_live_part1);
        SpannableString ssLike = new SpannableString(CreditEngine.getCredit4Show(video.like_count));
        ssLike.setSpan(new ForegroundColorSpan(textColor), 0, ssLike.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_like_count.append(ssLike);
        tv_like_count.append(getString(R.string._live_end_live_part2));

        tv_duration.setText(R.string._live_end_duration);
        tv_duration.append(video.getDuration4Show());
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }

}
