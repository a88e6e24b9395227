/*
 * Groups a named list of TaskBean entries under an integer type. The constants Daily, Game and
 * News give type values 1 to 3.
 */
package com.velnerix.bean;

import java.util.List;

public class TaskGroupBean {
    public String name;
    public String action;
    public int type;
    public static final int Daily = 1;
    public static final int Game = 2;
    public static final int News = 3;


    /**
     * Stores the given list as it is, without copying it, so later changes to that list show
     * through childList.
     */
    public TaskGroupBean(String name, List<TaskBean> childList, int type) {
        this.name = name;
        this.childList = childList;
        this.type = type;
    }
    public TaskGroupBean() {
    }

    public List<TaskBean> childList;
}
