/*
 * Reply envelope for the home screen, carrying categories with their topics and a list of banners.
 */
package com.velnerix.bean;

import java.util.ArrayList;

public class HomeResponse extends BaseResponse {

    /**
     * categories [topic  category_id ]; 分类【返回字段以后审查，若返回分类则舍去视图下的分类】
     * banners [];
     */

    public HomeData data;

    public class HomeData {
        public ArrayList<CategoryBean> categories;

        public ArrayList<BannerBean> banners;
    }
}
