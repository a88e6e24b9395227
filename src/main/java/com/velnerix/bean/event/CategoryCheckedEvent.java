/*
 * Announces that a category was chosen, carrying the category bean and its position in the
 * category list, both stored exactly as passed.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.CategoryBean;
import com.velnerix.bean.event.base.BaseEvent;

/**
 * 分类选择 Event
 */
public class CategoryCheckedEvent extends BaseEvent {
    /**
     * 分类信息
     */
    public CategoryBean bean;
    /**
     * 在分类列表中的位置
     */
    public int index;

    public CategoryCheckedEvent(CategoryBean bean, int index) {
        this.bean = bean;
        this.index = index;
    }
}
