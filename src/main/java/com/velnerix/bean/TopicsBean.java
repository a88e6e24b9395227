/*
 * Models a topic with its id, title, description, author and share link, and wraps the title in
 * '#' markers when asked. fixTopicsText changes title in place, so after getTitle the stored title
 * keeps the marked form.
 */
package com.velnerix.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class TopicsBean implements Serializable{
    public TopicsShare share;
    public UserBean user;
    public String topic_id;
    public String title;
    public static final String START_TEXT = "#";
    public static final String END_TEXT = "#";
    public static final int MAX_LENGTH = 12;
    public static final int MAX_LENGTH_CONTENT = 10;
    public String desc;

    public static class TopicsShare implements Serializable{
        public String share_url;
        public String share_title;
    }

    public TopicsBean(){}
    public TopicsBean(String str){
        this.title = str;
    }

    /**
     * Adds each marker only when it is missing, so repeated calls change nothing: 'music' becomes
     * '#music#' and '#music' becomes '#music#'. A null or empty title is left as it is.
     */
    public TopicsBean fixTopicsText() {
        if (!TextUtils.isEmpty(this.title)) {
            if (!this.title.startsWith(START_TEXT)) {
                this.title = START_TEXT + this.title;
            }
            if (!this.title.endsWith(END_TEXT)) {
                this.title += END_TEXT;
            }
        }
        return this;
    }

    public CharSequence getTitle() {
        return fixTopicsText().title;
    }
}
