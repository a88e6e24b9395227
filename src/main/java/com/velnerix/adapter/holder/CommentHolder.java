/*
 * Renders one live-stream notification in a comment list, either a "danmu" text message or a gift.
 * Author, text and time come from the matching sub-object of the notification. The author's id is
 * kept in a field, so the portrait click handler, set once in the constructor, opens the homepage
 * of whichever author was bound last. The root view is tagged with the holder, so code that has
 * only the view can reach it.
 */
package com.velnerix.adapter.holder;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidex.widget.asyncimage.AsyncImageView;
import com.makeramen.RoundedImageView;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.bean.UserBean;
import com.velnerix.bean.WSNotification;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.util.StringUtils;
import com.velnerix.util.Utility;

public class CommentHolder extends RecyclerView.ViewHolder {

    private View container;
    private FrameLayout fl_portrait;
    private RoundedImageView riv_portrait;
    private TextView tv_level;
    private TextView tv_date;
    private TextView tv_author_name;
    private TextView tv_content;
    private AsyncImageView imgMGCChat;

    /**
     * Id of the currently bound author. It is null when there is no author, and then a portrait
     * click does nothing.
     */
    private String user_id;

    public static CommentHolder getInstance(Context ctx) {
        View view = View.inflate(ctx, R.layout.item_comment, null);
        return new CommentHolder(view);
    }

    public CommentHolder(View itemView) {
        super(itemView);

        container = itemView;
        fl_portrait = (FrameLayout) container.findViewById(R.id.fl_portrait);
        riv_portrait = (RoundedImageView) container.findViewById(R.id.riv_portrait);
        tv_level = (TextView) container.findViewById(R.id.tv_level);
        tv_date = (TextView) container.findViewById(R.id.tv_date);
        tv_author_name = (TextView) container.findViewById(R.id.tv_author_name);
        tv_content = (TextView) container.findViewById(R.id.tv_content);
        imgMGCChat = (AsyncImageView) container.findViewById(R.id.imgMGCChat);

        // The listener reads user_id at click time, not at bind time, so it follows each rebind
        // without being replaced.
        fl_portrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StringUtils.isEmpty(user_id)) {
                    VideoEngine.startPersonalHomepageAty(container.getContext(), user_id);
                }
            }
        });

        container.setClickable(true);
        container.setTag(this);
    }

    public void update(WSNotification item) {
        if (item == null) {
            container.setVisibility(View.INVISIBLE);
        } else {
            container.setVisibility(View.VISIBLE);

            // author stays null for any type other than danmu or gift. In that case content, date
            // and gift image are not set here, and only user_id is cleared.
            UserBean author = null;
            if ("danmu".equalsIgnoreCase(item.type)) {
                // The gift image is hidden for text messages, since a reused holder may still show
                // one from an earlier gift binding.
                imgMGCChat.setVisibility(View.GONE);

                author = item.data.danmu.author;
                tv_content.setText(item.data.danmu.data);
                tv_date.setText(Utility.getCommentDate4Show(item.data.danmu.create_at));
            } else if ("gift".equalsIgnoreCase(item.type)) {
                author = item.data.gift.author;
                // The format string takes the gift count first and the gift name second.
                String content = tv_content.getContext().getString(R.string._comment_gift_sent, item.data.gift.gift_num, item.data.gift.gift_name);
                tv_date.setText(Utility.getCommentDate4Show(item.data.gift.create_at));

                SpannableString contentSpan = new SpannableString(content);
                // The span runs from 0 to the full length, so the whole gift line is red. Danmu
                // text is set plain and gets no span.
                contentSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, content.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                tv_content.setText(contentSpan);

                imgMGCChat.setVisibility(View.VISIBLE);
                imgMGCChat.setAsyncCacheImage(item.data.gift.gift_image, com.velnerix.base.R.drawable.ic_default_logo);
            }

            // user_id is reset before the author check, so a notification without an author can't
            // keep the previous row's id.
            user_id = null;
            if (author != null) {
                user_id = author.user_id;
                ImageLoader.getInstance().displayImage(author.photo, riv_portrait, com.velnerix.base.R.drawable.ic_default_logo);
                tv_level.setText(author.getLevel4Show());
                tv_author_name.setText(author.nickname);
                // The gender icon goes to the right of the name; 0 leaves the left, top and bottom
                // without a drawable.
                tv_author_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, author.getGenderIconResId(), 0);
            }
        }
    }

}
