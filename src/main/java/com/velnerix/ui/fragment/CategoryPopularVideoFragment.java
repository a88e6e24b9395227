/*
 * Loads a category's popular videos: the path embeds categoryId, and each request sends the page
 * number held in currentPage.
 */
package com.velnerix.ui.fragment;

import com.velnerix.network.OkParams;
import com.velnerix.ui.base.BaseVideoOfCategoryFragment;

import java.util.Locale;

public class CategoryPopularVideoFragment extends BaseVideoOfCategoryFragment {

    @Override
    public String getUrl() {
        return String.format(Locale.getDefault(),"/videos/category/%s/popular", categoryId);
    }

    @Override
    public OkParams getParams() {
        OkParams params = new OkParams();
        params.put("page", String.valueOf(currentPage));
        return params;
    }

}
