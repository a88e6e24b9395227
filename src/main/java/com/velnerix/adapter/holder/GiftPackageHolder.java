/*
 * Shows one page of a gift grid. The page at a position holds up to three gifts from the full
 * list, and these are handed to a custom item view to draw.
 */
package com.velnerix.adapter.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnerix.bean.GiftBean;
import com.velnerix.widget.GiftPackageItemView;

import java.util.ArrayList;
import java.util.List;

public class GiftPackageHolder extends RecyclerView.ViewHolder {

    public static GiftPackageHolder getInstance(Context context) {
        return new GiftPackageHolder(new GiftPackageItemView(context));
    }

    public GiftPackageHolder(View view) {
        super(view);
    }

    public void update(List<GiftBean> allGifts, int position) {
        List<GiftBean> gifts = new ArrayList<GiftBean>(3);
        // Page n starts at index n*3. For example, with 7 gifts, position 2 covers only index 6,
        // so that last page holds one gift.
        int realPosition = position * 3;
        // Clamping to the list size keeps the last page short instead of reading past the end.
        int maxLen = Math.min(realPosition + 3, allGifts.size());
        for (int i = realPosition; i < maxLen; i++) {
            gifts.add(allGifts.get(i));
        }
        ((GiftPackageItemView) itemView).update(gifts);
    }

}
