/*
 * Describes one task entry with its id, title, kind, image, count, description, status and button
 * text, and is serializable so it can travel between components.
 */
package com.velnerix.bean;

import com.velnerix.pojo.SRObject;

import java.io.Serializable;

public class TaskBean extends SRObject implements Serializable{
    public String task_id;
    public String title;
    /**
     * Values that task_type is expected to hold.
     */
    public static final int TYPE_NOVICE = 1;
    public static final int TYPE_DAILY = 2;
    public int task_type;
    public String image;
    public long product_num;
    public String description;
    public int task_status;
    public String btn_desc;
}
