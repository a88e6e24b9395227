/*
 * Holds one section of search results: a group header that gives its type, name and action, plus
 * an untyped list of the items shown under it.
 */
package com.velnerix.bean;

import java.util.List;

public class SearchBean {
    /**
     * The values that SearchGroupBean.type can take, one for each kind of search section.
     */
    public static final int TYPE_KEY = 0;
    public static final int TYPE_TOPICS = 1;
    public static final int TYPE_AUTHOR = 2;
    public static final int TYPE_VIDEO = 3;

    public SearchGroupBean group;
    public List list;

    public static class SearchGroupBean {
        public int type;
        public String name;
        public String action;
    }
}
