/*
 * A white panel that lets a logged-in user pick one gift from a horizontal list and send it from
 * authorId to targetId, while showing the user's credit balance. Construction inflates the layout
 * and starts in the loading state. The gift list and the credit are fetched through GiftEngine and
 * CreditEngine, and the list replaces the loading view once it arrives. show() checks login,
 * refreshes data and toggles visibility, while the send button posts the selected gift and hides
 * the panel on success. Both ids and the gift source must be set before the send button is
 * pressed, or the click does nothing.
 */
package com.velnerix.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnerix.adapter.GiftSendAdapter;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.CreditUserResponse;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.bean.GiftSendBean;
import com.velnerix.bean.GiftSendListResponse;
import com.velnerix.magicsdk.core.Size;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.engine.CreditEngine;
import com.velnerix.engine.GiftEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.LoginAty;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.StringUtils;

import java.util.ArrayList;

/**
 * 送礼view
 *
 */
public class GiftSendView extends RelativeLayout {

    private RecyclerView recyclerView;
    private GiftSendAdapter mGiftAdapter;
    private View             v_loading;
    private TextView tv_credit;
    private View     v_send;

    /**
     * 赠送者id
     */
    private String authorId;

    /**
     * 接收人id
     */
    private String targetId;

    private LinearLayout ll_content;
    private View.OnClickListener onSendClickListener;
    private OnDismissListener    onDismissListener;

    //礼物来源
    @GiftEngine.GiftFrom
    private int giftFrom;

    public GiftSendView(Context context) {
        super(context);
        init();
    }

    public GiftSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public GiftSendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_gift_send, this);
        ll_content = (LinearLayout) findViewById(R.id.ll_content);
        v_loading = findViewById(R.id.v_loading);
        v_send = findViewById(R.id.btn_send);
        tv_credit = (TextView) findViewById(R.id.tv_credit);
        recyclerView = (RecyclerView) findViewById(R.id.rv_gift);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);

        // The content width is the shorter screen side, so it stays the same in portrait and
        // landscape; a 1080 x 1920 screen gives 1080, and the adapter receives the same value to
        // size its items.
        Size screenSize = new Size(AndroidUtils.getScreenWidth(getContext()), AndroidUtils.getScreenHeight(getContext()));
        ViewGroup.LayoutParams lp = ll_content.getLayoutParams();
        lp.width = Math.min(screenSize.height, screenSize.width);

        mGiftAdapter = new GiftSendAdapter(lp.width);
        v_send.setOnClickListener(getSendClickListener());
        setBackgroundColor(Color.WHITE);
        // The panel starts with a zero balance and the spinner until the first fetches return.
        setCredit(0L);
        showLoading(true);
    }

    //设置宝贝来源
    public void setGiftFrom(@GiftEngine.GiftFrom int from) {
        this.giftFrom = from;
    }

    /**
     * 赠送者者id
     */
    public void setAuthorId(String id) {
        this.authorId = id;
    }

    /**
     * 被赠送者id
     */
    public void setTargetId(String id) {
        this.targetId = id;
    }

    /**
     * Stays null until the first successful gift fetch; show() uses that to choose between a full
     * reload and a credit refresh only.
     */
    private ArrayList<GiftSendBean> gifts;

    /**
     * Opening while logged out only starts the login screen and leaves visibility unchanged.
     * Otherwise every call, hiding included, fetches again: the full gift list when none has
     * loaded yet, else just the credit. Hiding also notifies the dismiss listener.
     */
    public void show(boolean show) {
        if (show && !UserCenter.isLogin()) {
            toLogin();
        } else {
            if (gifts == null) {
                initData();
            } else {
                getCredit();
            }
            setVisibility(show ? VISIBLE : GONE);
            if (!show && onDismissListener != null) {
                onDismissListener.onDismiss();
            }
        }
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    @NonNull
    private View.OnClickListener getSendClickListener() {
        // Built once and cached. A click with either id empty does nothing; otherwise it shows the
        // activity's loading view and sends the selected gift's id, the count from getCount and
        // the giftFrom source.
        if (onSendClickListener == null) {
            onSendClickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!StringUtils.isEmpty(authorId) && !StringUtils.isEmpty(targetId)) {
                        showActivityLoading(true);
                        GiftEngine.send(authorId, String.valueOf(mGiftAdapter.getSelectedGift().gift_id),
                                getCount(), giftFrom, targetId, getSendListener());
                    }
                }
            };
        }
        return onSendClickListener;
    }

    /**
     * Every send uses a fixed count of one.
     */
    public String getCount() {
        return "1";
    }

    public void setCredit(long gold) {
        tv_credit.setText(CreditEngine.getCredit4Show(gold));
    }

    /**
     * Only a BasePluginFragmentActivity host opens the login screen; any other context makes this
     * a no-op.
     */
    private void toLogin() {
        Context context = getContext();
        if (context instanceof BasePluginFragmentActivity) {
            LoginAty.start(context);
        }
    }

    @NonNull
    private OnRequestListener<EmptyResponse> getSendListener() {
        return new OnRequestListener<EmptyResponse>() {

            @Override
            public void loadDataSuccess(EmptyResponse response) {
                showActivityLoading(false);
                if (response != null) {
                    if (response.isSuccess()) {
                        CommonUnity.showToast(getContext(), R.string._gift_present_success);
                        show(false);
                    } else {
                        CommonUnity.showToast(getContext(), response.errmsg);
                    }
                } else {
                    loadDataError(null);
                }
            }

            @Override
            public void loadDataError(Throwable t) {
                showActivityLoading(false);
                CommonUnity.showToast(getContext(), R.string._gift_present_fail);
            }
        };
    }

    /**
     * The spinner and the gift list are always shown in opposite states.
     */
    private void showLoading(boolean show) {
        v_loading.setVisibility(show ? VISIBLE : GONE);
        recyclerView.setVisibility(show ? GONE : VISIBLE);
        ll_content.setVisibility(show ? GONE : VISIBLE);
    }

    //显示activity的loading效果
    private void showActivityLoading(boolean show) {
        // Only a BaseAty host that is not finishing gets its loading view toggled; any other
        // context shows nothing.
        Context context = getContext();
        if (context instanceof BaseAty) {
            BaseAty aty = (BaseAty) context;
            if (!aty.isFinishing()) {
                if (show) {
                    aty.setLoadingView();
                } else {
                    aty.hideLoadingView();
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // When this view comes from an XML layout, the data fetch starts as soon as inflation
        // finishes.
        initData();
    }

    private void initData() {
        // On success the list is stored, bound to the adapter and the spinner hidden. A failed or
        // unsuccessful reply is ignored, so the spinner stays up. The credit fetch below runs
        // regardless of this result.
        GiftEngine.getAll(new OnRequestListener<GiftSendListResponse>() {
            @Override
            public void loadDataSuccess(GiftSendListResponse response) {
                if (response != null && response.isSuccess()) {
                    gifts = response.data.gifts;
                    if (mGiftAdapter != null) {
                        mGiftAdapter.setGifts(gifts);
                        recyclerView.setAdapter(mGiftAdapter);
                    }
                    showLoading(false);
                }
            }

            @Override
            public void loadDataError(Throwable t) {
            }
        });
        getCredit();
    }

    private void getCredit() {
        // The balance changes only on a successful reply that carries data; any failure keeps the
        // last shown value.
        CreditEngine.getUserCredit(new OnRequestListener<CreditUserResponse>() {

            @Override
            public void loadDataSuccess(CreditUserResponse response) {
                if (response != null && response.isSuccess() && response.data != null) {
                    setCredit(response.data.gold);
                }
            }

            @Override
            public void loadDataError(Throwable t) {
            }
        });
    }

    /**
     * Called whenever show(false) runs, including after a successful send.
     */
    public interface OnDismissListener {
        void onDismiss();
    }
}
