/*
 * Loads a category's latest videos; unlike the popular list, it pages with the maxs cursor rather
 * than a page number.
 */
package com.velnerix.ui.fragment;

import com.velnerix.network.OkParams;
import com.velnerix.ui.base.BaseVideoOfCategoryFragment;

import java.util.Locale;

public class CategoryVideosFragment extends BaseVideoOfCategoryFragment {

    @Override
    public String getUrl() {
        return String.format(Locale.getDefault(),"/videos/category/%s/latest", categoryId);
    }

    @Override
    public OkParams getParams() {
        OkParams params = new OkParams();
        params.put("maxs", maxs);
        return params;
    }
}
