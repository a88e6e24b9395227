/*
 * Binds one MediaBean to a video card: cover image, title, author name with gender icon, portrait,
 * a play-count or forecast line, an icon that shows either delete or a type mark, and an edit
 * icon. The constructor looks up the child views once and installs click handlers that read the
 * item stored by the last update, so taps act on the current bean. Tapping the card opens the
 * player for video or live items, or the forecast detail screen for forecasts. Tapping the
 * portrait opens the author's homepage. VideoBigItem and VideoCellSmall build it and use its
 * package-private views.
 */
package com.velnerix.adapter.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidex.widget.asyncimage.AsyncImageView;
import com.makeramen.RoundedImageView;
import com.velnerix.bean.MediaBean;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.engine.CreditEngine;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.ForecastDetailAty;
import com.velnerix.util.Utility;

public class VideoHolder {
    private AsyncImageView iv_cover;
    private TextView tv_author;
    private TextView tv_describe;
    private RoundedImageView aiv_portrait;
    private TextView tv_playcount;
    /**
     * Package-private so VideoCellSmall can bind its own click listener; the null checks in this
     * file allow layouts without this view.
     */
    ImageView iv_delete;
    ImageView iv_edit;

    /**
     * Root view of the card, package-private so that wrappers can read or hide it.
     */
    View container;
    private MediaBean item;

    VideoHolder(View container) {
        this.container = container;

        /* video info */
        iv_cover = (AsyncImageView) container.findViewById(R.id.iv_cover);
        tv_author = (TextView) container.findViewById(R.id.tv_author);
        tv_describe = (TextView) container.findViewById(R.id.tv_describe);
        aiv_portrait = (RoundedImageView) container.findViewById(R.id.aiv_portrait);
        tv_playcount = (TextView) container.findViewById(R.id.tv_playcount);
        iv_delete = (ImageView) container.findViewById(R.id.iv_delete);
        iv_edit = (ImageView) container.findViewById(R.id.iv_edit);

        // The default logo shows until update starts an async cover load.
        iv_cover.setImageResource(com.velnerix.base.R.drawable.ic_default_logo);

        setListener();
    }

    /**
     * A height of zero or less changes nothing, and width 0 keeps the current width; the existing
     * params object is edited in place.
     */
    public void setVideoSize(int width, int height) {
        if (height > 0) {
            ViewGroup.LayoutParams params = iv_cover.getLayoutParams();
            params.height = height;
            if (width != 0) {
                params.width = width;
            }
        }
    }

    public void update(MediaBean bean, boolean needDelete, boolean needEdit, boolean showAuthor,
            boolean showMark) {
        if (bean != null) {
            // item to show
            item = bean;
            container.setVisibility(View.VISIBLE);

            // reset to default cover
            iv_cover.setImageResource(com.velnerix.base.R.drawable.ic_default_logo);
            iv_cover.setAsyncCacheImage(item.getCoverUrl(),
                    com.velnerix.base.R.drawable.ic_default_logo);

            String playCount = null;
            // Forecast items show their start time. Other items show a formatted count, online for
            // live items and vv otherwise, followed by a live or on-demand suffix.
            if (bean.isStateForecast()) {
                playCount = tv_playcount.getContext().getString(
                        R.string._forecast_start_after,
                        Utility.getForecastDate4Show(bean.expected));
            } else {
                String count = CreditEngine.getCredit4Show(item.isStateLive() ? item.online
                        : item.vv);
                playCount = new StringBuilder()
                        .append(count)
                        .append(bean.isStateLive() ? tv_playcount.getContext().getString(
                                R.string._video_count_live) : tv_playcount.getContext()
                                .getString(R.string._video_count_vod)).toString();
            }

            // When showAuthor is false, the portrait and count views are removed, the description
            // view shows the count line instead, and the author view shows the title.
            int visType = showAuthor ? View.VISIBLE : View.GONE;
            aiv_portrait.setVisibility(visType);
            tv_playcount.setVisibility(visType);
            if (showAuthor) {
                tv_playcount.setText(playCount);
                tv_describe.setText(bean.title);
                if (bean.author != null) {
                    tv_author.setText(bean.author.nickname);
                    // The gender icon is drawn to the right of the nickname.
                    tv_author.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            item.author.getGenderIconResId(), 0);
                    // Reset before the photo loads so a reused portrait does not show the previous
                    // author.
                    aiv_portrait.setImageResource(com.velnerix.base.R.drawable.ic_default_logo);
                    com.velnerix.imageloader.core.ImageLoader.getInstance().displayImage(item.author.photo, aiv_portrait,
                            com.velnerix.base.R.drawable.ic_default_logo);
                } else {
                    tv_author.setText(null);
                    tv_author.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    aiv_portrait.setImageResource(com.velnerix.base.R.drawable.ic_default_logo);
                }
            } else {
                tv_describe.setText(playCount);
                tv_author.setText(bean.title);
                tv_author.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Delete takes priority. Otherwise, with showMark on, a live or video item gets its
            // badge, and any other state, such as a forecast, leaves the icon hidden.
            if (iv_delete != null) {
                int vis = View.GONE;
                if (needDelete) {
                    vis = View.VISIBLE;
                    iv_delete.setImageResource(R.drawable.ic_delete_video);
                } else if (showMark) {
                    if (item.isStateLive()) {
                        vis = View.VISIBLE;
                        iv_delete.setImageResource(R.drawable.ic_mark_live);
                    } else if (item.isStateVideo()) {
                        vis = View.VISIBLE;
                        iv_delete.setImageResource(R.drawable.ic_mark_video);
                    }
                }
                iv_delete.setVisibility(vis);
            }

            if (iv_edit != null) {
                // Edit uses INVISIBLE rather than GONE, so its space stays reserved when hidden.
                iv_edit.setVisibility(needEdit ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            // A null bean hides the card but keeps the item from the previous bind.
            container.setVisibility(View.INVISIBLE);
        }
    }

    private void setListener() {
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    Context context = container.getContext();
                    // Video and live items open the player only when they have an author, and live
                    // items only from a BasePluginFragmentActivity context; otherwise the tap does
                    // nothing.
                    if (item.isStateVideo()) {
                        if (item.author != null) {
                            VideoEngine.startPlayerAty(context, item);
                        }
                    } else if (item.isStateLive()) {
                        if (context instanceof BasePluginFragmentActivity) {
                            if (item.author != null) {
                                VideoEngine.startPlayerAty(context, item);
                            }
                        }
                    } else if (item.isStateForecast()) {
                        ForecastDetailAty.newInstance(context, item);
                    }
                }
            }
        });
        aiv_portrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no author, an empty user id is passed.
                VideoEngine.startPersonalHomepageAty(aiv_portrait.getContext(),
                        (item.author != null) ? item.author.user_id : "");
            }
        });
    }

}
