/*
 * Binds one row of a gift-giving ranking: a position badge, portrait, level, name and total gold.
 * Position and user are each compared with the values bound before, so the badge and the user
 * fields refresh only when their own value changes. A row click opens the user's profile as a
 * plugin activity. This works only when the view's context is the plugin base activity.
 */
package com.velnerix.adapter.holder;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.UserBean;
import com.velnerix.dynamicload.BasePluginFragmentActivity;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.engine.CreditEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.PersonalInfoAty;

public class GiftTopHolder {
    private View container;
    private TextView tv_ranking;
    private RoundedImageView riv_portrait;
    private TextView tv_level;
    private TextView tv_name;
    private TextView tv_credit;

    private UserBean item;
    /**
     * -1 never matches a real position, so the first update always draws the badge.
     */
    private int position = -1;

    public static GiftTopHolder getInstance(Context ctx) {
        View view = View.inflate(ctx, R.layout.item_top_gift, null);
        return new GiftTopHolder(view);
    }

    public GiftTopHolder(View itemView) {
        container = itemView;
        tv_ranking = (TextView) itemView.findViewById(R.id.tv_ranking);
        riv_portrait = (RoundedImageView) itemView.findViewById(R.id.riv_portrait);
        tv_level = (TextView) itemView.findViewById(R.id.tv_level);
        tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        tv_credit = (TextView) itemView.findViewById(R.id.tv_credit);

        // The tag lets code that has only the row view get back to this holder.
        container.setTag(this);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    BasePluginFragmentActivity baseActivity = getBaseActivity();
                    if (baseActivity != null) {
                        // The user's id is passed under the key "UserId", and the profile screen
                        // is started through the plugin host activity.
                        WXIntent wxIntent = new WXIntent(VelnerixApp.getLocaPackageName(), PersonalInfoAty.class);
                        wxIntent.putExtra("UserId", item.user_id);
                        baseActivity.startPluginActivity(wxIntent);
                    }
                }
            }
        });
    }

    public View getContainer() {
        return container;
    }

    public void update(int position, UserBean item) {
        if (this.position != position) {
            this.position = position;

            // Positions are 0-based and the shown rank is 1-based.
            int index = position + 1;
            int bgRes = R.drawable.bg_ranking_other;
            // Positions 0 to 2 get their own badge backgrounds; every other position keeps the
            // default one.
            switch (position) {
                case 0:
                    bgRes = R.drawable.bg_ranking_1;
                    break;
                case 1:
                    bgRes = R.drawable.bg_ranking_2;
                    break;
                case 2:
                    bgRes = R.drawable.bg_ranking_3;
                    break;
            }
            tv_ranking.setBackgroundResource(bgRes);
            tv_ranking.setText(String.valueOf(index));

            // Longer numbers get smaller text. Ranks 1 to 9 use 12dp, position 9 shows "10" at
            // 10dp, and position 99 shows "100" at 8dp.
            int textSize = 12;
            if (index >= 10 && index < 100) {
                textSize = 10;
            } else if (index >= 100) {
                textSize = 8;
            }
            tv_ranking.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }

        // This is an identity check, so a bean changed in place but passed again as the same
        // instance is not redrawn.
        if (this.item != item) {
            this.item = item;
            ImageLoader.getInstance().displayImage(item.photo, riv_portrait, com.velnerix.base.R.drawable.ic_default_logo);
            tv_level.setText(item.getLevel4Show());
            tv_name.setText(item.nickname);
            tv_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.getGenderIconResId(), 0);
            tv_credit.setText(CreditEngine.getCredit4Show(item.total_gold));
        }
    }

    /**
     * Any other context, such as an application context, returns null, and the row click then does
     * nothing.
     */
    private BasePluginFragmentActivity getBaseActivity() {
        return container.getContext() instanceof BasePluginFragmentActivity ?
                (BasePluginFragmentActivity) container.getContext() : null;
    }
}
