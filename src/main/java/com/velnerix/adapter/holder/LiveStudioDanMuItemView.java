/*
 * Builds a message view for the live-room overlay in code, with no layout file: a horizontal
 * LinearLayout holding one padded white TextView. Each notification becomes styled text. System
 * toasts are green; text messages are a coloured "name: " prefix followed by the plain message;
 * gifts are that prefix followed by a gift sentence in the gift colour. A null notification hides
 * the view but keeps its space.
 */
package com.velnerix.adapter.holder;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnerix.bean.WSNotification;
import com.velnerix.huangfeng.R;
import com.velnerix.util.AndroidUtils;

public class LiveStudioDanMuItemView extends LinearLayout {
    private TextView tv_content;
    /**
     * ARGB colours applied as spans. They are assigned after init(), which doesn't read them; only
     * updateView uses them.
     */
    private int nameColor;
    private int giftColor;

    public LiveStudioDanMuItemView(Context context) {
        super(context);

        init();
        nameColor = 0xffffb308;
        giftColor = 0xffff4141;
    }

    private void init() {
        // Padding values converted from dp to pixels: 20dp on the left and 10dp on the right.
        int paddingRight = AndroidUtils.dip2px(getContext(), 10);
        int paddingLeft = AndroidUtils.dip2px(getContext(), 20);

        setBackgroundColor(Color.TRANSPARENT);
        setOrientation(HORIZONTAL);
        tv_content = new TextView(getContext());
        tv_content.setPadding(paddingLeft, 0, paddingRight, 0);
        tv_content.setLineSpacing(0, 1.1f);
        tv_content.setTextColor(getContext().getResources().getColor(R.color.main_color_white));
        tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Full width with weight 1 lets the text take the whole row.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        addView(tv_content, params);
    }

    public void updateView(WSNotification item) {

        if (item == null) {
            this.setVisibility(View.INVISIBLE);

        } else {
            this.setVisibility(View.VISIBLE);

            // Within danmu, only the system_toast and text kinds are drawn. Any other kind leaves
            // the previous text in place.
            if ("danmu".equalsIgnoreCase(item.type)) {
                if ("system_toast".equalsIgnoreCase(item.data.danmu.kind)) {
                    String s = item.data.danmu.data;
                    SpannableString ss = new SpannableString(s);
                    ss.setSpan(new ForegroundColorSpan(getContext().getResources()
                            .getColor(R.color.main_color_green)), 0, s.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    tv_content.setText(ss);
                } else if ("text".equalsIgnoreCase(item.data.danmu.kind)) {
                    // A missing nickname is replaced with the visitor string and written back into
                    // the bean, so later readers of this notification see it too.
                    if (TextUtils.isEmpty(item.data.danmu.author.nickname)) {
                        item.data.danmu.author.nickname = getContext().getString(
                                R.string._text_visitor);
                    }
                    String s = item.data.danmu.author.nickname
                            + ": ";
                    SpannableString ss = new SpannableString(s);
                    ss.setSpan(new ForegroundColorSpan(nameColor), 0,
                            ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    tv_content.setText(ss);
                    // The prefix span excludes its end, so the appended message keeps the view's
                    // default white colour.
                    tv_content.append(item.data.danmu.data);
                }
            } else if ("gift".equalsIgnoreCase(item.type)) {
                // The gift author gets the same visitor fallback, also written back into the bean.
                if (TextUtils.isEmpty(item.data.gift.author.nickname)) {
                    item.data.gift.author.nickname = getContext().getString(
                            R.string._text_visitor);
                }
                String name = item.data.gift.author.nickname
                        + ": ";
                SpannableString ss = new SpannableString(name);
                ss.setSpan(new ForegroundColorSpan(nameColor), 0, ss.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                tv_content.setText(ss);

                // Same format string as the comment list: gift count first, then gift name.
                String content = tv_content.getContext().getString(R.string._comment_gift_sent, item.data.gift.gift_num, item.data.gift.gift_name);
                SpannableString contentSpan = new SpannableString(content);
                contentSpan.setSpan(new ForegroundColorSpan(giftColor), 0, contentSpan.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                tv_content.append(contentSpan);
            }
        }
    }

    /**
     * Holds an id and a name; its click handler does nothing.
     */
    class MyURLSpan extends ClickableSpan {
        private String name;
        private int id;

        MyURLSpan(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public void onClick(View widget) {
        }
    }
}
