/*
 * Builds clickable text from a list of topics: each title becomes a span that colors the text and,
 * when tapped, opens TopicsAty for that topic. The two-argument form takes the color from the
 * activity's main_color_dark_level1 resource. Spans hold the activity and topic only through weak
 * references, so a tap after either has been collected does nothing.
 */
package com.velnerix.engine;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.velnerix.bean.TopicsBean;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.TopicsAty;
import com.velnerix.ui.base.BaseAty;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 *
 * 话题
 */
public class TopicsEngine {

    /**
     * Only static members are used, so no instances are created.
     */
    private TopicsEngine() {

    }

    public static CharSequence getTopicsCharSequence(List<TopicsBean> topics, BaseAty atyReference) {
        int color = atyReference.getResources().getColor(R.color.main_color_dark_level1);
        return getTopicsCharSequence(topics, atyReference, color);
    }

    public static CharSequence getTopicsCharSequence(List<TopicsBean> topics, BaseAty atyReference, int color) {
        SpannableStringBuilder ss = null;
        // A null or empty list returns null, not empty text, so callers must handle null.
        if (topics != null && !topics.isEmpty()) {
            ss = new SpannableStringBuilder();
            for (TopicsBean topic : topics) {
                SpannableString topicTitle = new SpannableString(topic.getTitle());
                TopicsClickSpan topicClickSpan = new TopicsClickSpan(atyReference, topic, color);
                // The span covers the whole title; exclusive bounds keep text inserted at either
                // edge out of the clickable range.
                topicTitle.setSpan(topicClickSpan, 0, topicTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Titles are appended back to back with no separator between them.
                ss.append(topicTitle);
            }
        }
        return ss;
    }

    public static class TopicsClickSpan extends ClickableSpan {

        /**
         * Weak references keep the span from holding the activity or topic alive while the text is
         * still shown.
         */
        private WeakReference<BaseAty> atyReference;
        private WeakReference<TopicsBean> topicsReference;
        private int color;

        public TopicsClickSpan(BaseAty topicsAty, TopicsBean topics, int color) {
            atyReference = new WeakReference<>(topicsAty);
            topicsReference = new WeakReference<>(topics);
            this.color = color;
        }

        @Override
        public void onClick(View v) {
            // If either referent has been collected, the tap is ignored.
            final TopicsBean topics = topicsReference.get();
            if (topics != null) {
                BaseAty atyReference = this.atyReference.get();
                if (atyReference != null) {
                    TopicsAty.start(atyReference, topics);
                }
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Only the color is set and super is not called, so the link underline that
            // ClickableSpan normally applies is not drawn.
            ds.setColor(color);
        }
    }
}
