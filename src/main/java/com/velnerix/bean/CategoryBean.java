/*
 * Category with an id, a display name and its topics. The constructor sets only the name and
 * leaves category_id and topic null.
 */
package com.velnerix.bean;

import java.util.ArrayList;

public class CategoryBean {

    /**
     * category_id; 标签id“sport”
     name; 标签名称
     topic [专题1、专题2、专题3]; 返回专题id、专题名称、专题轮播海报image等
     */
    public static final String KEY_CATEGORY_ID = "category_id";
    public String category_id;
    public ArrayList<TopicsBean> topic;

    public String name;

    public CategoryBean(String name) {
        this.name = name;
    }
}
