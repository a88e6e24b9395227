/*
 * Video list for a single topic: requests "/videos/topic/<categoryId>", sends the base class's
 * current page as the only parameter, and turns off the large video cell.
 */
package com.velnerix.ui.fragment;

import com.velnerix.network.OkParams;
import com.velnerix.ui.base.BaseVideoOfCategoryFragment;

import java.util.Locale;

public class TopicsVideoFragment extends BaseVideoOfCategoryFragment {
    @Override
    public String getUrl() {
        return String.format(Locale.getDefault(), "/videos/topic/%s", categoryId);
    }

    @Override
    public OkParams getParams() {
        OkParams params = new OkParams();
        params.put("page", String.valueOf(currentPage));
        return params;
    }

    @Override
    protected boolean needBigVideo() {
        return false;
    }
}
