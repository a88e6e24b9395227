/*
 * Binds a large card for a scheduled live broadcast: cover, author, title, start time, and a
 * subscribe, edit or share action. Whether the viewer is the author decides which of subscribe or
 * edit is shown. Subscribing sends a request whose result arrives as an event. The card registers
 * on the default EventBus just before sending, and unregisters when a successful submit or cancel
 * result arrives or a different bean is bound. It is a plain object rather than a RecyclerView
 * holder, and it tags its root view with itself.
 */
package com.velnerix.adapter.holder;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.androidex.widget.asyncimage.AsyncImageView;
import com.makeramen.RoundedImageView;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.event.OptVideoResultEvent;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.ForecastDetailAty;
import com.velnerix.ui.NewLiveAty;
import com.velnerix.util.Utility;
import com.velnerix.widget.dialog.ShareDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ForecastBigItem {

    public View container;

    private MediaBean item;
    private AsyncImageView iv_cover;
    private RoundedImageView aiv_portrait;
    private TextView tv_author;
    private TextView tv_title;
    private TextView tv_time;
    private TextView tv_subscribe;
    private TextView tv_edit;
    private TextView tv_share;

    /**
     * True while this object is registered on the default EventBus. It prevents a second
     * registration and tells update() whether to unregister.
     */
    private boolean registerBus;

    /**
     * ARGB colour used only for the date part of the start-time text.
     */
    private static final int COLOR_TIME = 0xFF333333;

    public static ForecastBigItem getInstance(Context context) {
        return new ForecastBigItem(View.inflate(context, R.layout.item_big_forecast, null));
    }

    public ForecastBigItem(View view) {
        if (view != null) {
            container = view;
            iv_cover = (AsyncImageView) container.findViewById(R.id.iv_cover);
            aiv_portrait = (RoundedImageView) container.findViewById(R.id.aiv_portrait);
            tv_author = (TextView) container.findViewById(R.id.tv_author);
            tv_title = (TextView) container.findViewById(R.id.tv_title);
            tv_time = (TextView) container.findViewById(R.id.tv_time);

            tv_subscribe = (TextView) container.findViewById(R.id.tv_subscribe);
            tv_edit = (TextView) container.findViewById(R.id.tv_edit);
            tv_share = (TextView) container.findViewById(R.id.tv_share);
            // Listeners are set only after the lookups above, because setListener dereferences
            // those views.
            setListener();

            container.setTag(this);
        }
    }

    public void update(MediaBean item) {
        // Binding the same bean instance again does nothing. A change in that bean's subscription
        // state reaches the view through onEventSubForecast instead.
        if (this.item == null || this.item != item) {
            this.item = item;
            // A pending subscription registration belongs to the old bean, so it is dropped before
            // switching.
            if (registerBus) {
                registerBus = false;
                EventBus.getDefault().unregister(this);
            }

            if (item == null) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);

                // The placeholder is set before the asynchronous load, so the previous cover is
                // replaced at once.
                iv_cover.setImageResource(com.velnerix.base.R.drawable.ic_default_logo);
                iv_cover.setAsyncCacheImage(item.getCoverUrl(), com.velnerix.base.R.drawable.ic_default_logo);

                tv_title.setText(item.title);

                // self stays false when the bean has no author, so such cards show subscribe
                // rather than edit.
                boolean self = false;
                if (item.author != null) {
                    tv_author.setText(item.author.nickname);
                    tv_author.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.author.getGenderIconResId(), 0);

                    aiv_portrait.setImageResource(com.velnerix.base.R.drawable.ic_default_logo);
                    com.velnerix.imageloader.core.ImageLoader.getInstance().displayImage(item.author.photo, aiv_portrait, com.velnerix.base.R.drawable.ic_default_logo);

                    self = Utility.isSelf(item.author.user_id);
                }

                // Exactly one of subscribe and edit is visible. INVISIBLE keeps both slots' space,
                // so the layout does not shift.
                tv_subscribe.setVisibility(self ? View.INVISIBLE : View.VISIBLE);
                tv_edit.setVisibility(self ? View.VISIBLE : View.INVISIBLE);

                // The subscription label is refreshed only for other users' forecasts, since the
                // button is hidden for the author.
                if (!self) {
                    updateSubState(item.subscribed);
                }

                // 设置开播时间
                tv_time.setText(R.string._forecast_start_time);
                // The text is built as label, then coloured date, then trailing text. setText
                // clears and the two appends add, so this order is required.
                String time = Utility.getForecastDate4Show(item.expected);
                SpannableString ss = new SpannableString(time);
                // 设置时间颜色
                ss.setSpan(new ForegroundColorSpan(COLOR_TIME), 0,
                        ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_time.append(ss);
                // 拼上后面的文字
                tv_time.append(tv_time.getContext().getString(R.string._forecast_start_time_end));
            }
        }
    }

    private void updateSubState(boolean subscribed) {
        // Text and selected state always change together, keeping label and button state in step.
        tv_subscribe.setText(subscribed ? R.string._text_subscribed : R.string._text_subscribe);
        tv_subscribe.setSelected(subscribed);
    }

    private void setListener() {
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    Context context = container.getContext();
                    // Clicks on cards in any other state do nothing.
                    if (item.isStateForecast()) { // 待直播，跳转至预告详情界面
                        ForecastDetailAty.newInstance(context, item);
                    }
                }
            }
        });

        aiv_portrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    // A bean without an author passes an empty id.
                    VideoEngine.startPersonalHomepageAty(aiv_portrait.getContext(), item.author != null ? item.author.user_id : "");
                }
            }
        });

        tv_subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 注册事件通知
                if (!registerBus) {
                    // Registration comes before the request, so a result posted straight away
                    // still reaches this card.
                    EventBus.getDefault().register(ForecastBigItem.this);
                    registerBus = true;
                }

                // The button is not changed here. It changes only when a successful result
                // arrives, and it then reads the bean's subscribed field.
                VideoEngine.subForecast(v.getContext(), item);
            }
        });

        tv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values TYPE_FORECAST and true are handed to NewLiveAty as they are.
                NewLiveAty.newInstance(v.getContext(), NewLiveAty.TYPE_FORECAST, true, item);
            }
        });

        tv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog shareDialog = new ShareDialog();
                shareDialog.setShareObject(item);
                shareDialog.show(v.getContext());
            }
        });
    }

    @Subscribe
    public void onEventSubForecast(OptVideoResultEvent event) {
        if (event.isSuccess) {
            switch (event.type) {
                case OptVideoResultEvent.Type_Sub_Submit:
                case OptVideoResultEvent.Type_Sub_Cancel:
                    updateSubState(item.subscribed);

                    registerBus = false;
                    EventBus.getDefault().unregister(this);
                    break;
            }
        }
    }

}
