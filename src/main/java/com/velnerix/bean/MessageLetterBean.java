/*
 * Maps private letters to and from the message_letter table, and stores the target user as JSON
 * text that is rebuilt after each query. Every query adds the login condition, and most also add
 * one conversation's target_id. The static readers build SQL, run it on the shared database
 * manager and turn each cursor row into a bean through list. The writers mark a conversation read
 * or delete it.
 */
package com.velnerix.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnerix.db.MolizhenDBManager;
import com.velnerix.pojo.annotation.SRField;
import com.velnerix.pojo.annotation.SRNotField;
import com.velnerix.pojo.annotation.SRTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A private letter (table message_letter). user_id is the owner (the logged-in user), target the
 * other side; type 1 is received, 2 sent. state_send: 1 sent, 2 failed, 3 sending, 4 new.
 */
@SRTable(name = "message_letter", primaryKey = "msg_id")
public class MessageLetterBean extends MessageBean {
    public static final String TABLE = "message_letter";

    public Integer type;
    public String content;
    public String target_id;
    public Integer state_send = 1;

    @SRNotField
    public UserBean target;
    @SRField("target")
    public String target_json;

    public UserBean getTarget() {
        return target;
    }

    /**
     * Falls back to the embedded target user's id when target_id is empty; gives null when both
     * are missing.
     */
    public String getTargetId() {
        if (TextUtils.isEmpty(target_id) && target != null) {
            return target.user_id;
        }
        return target_id;
    }

    @Override
    protected void afterQuery() {
        // Rebuilds target from the stored JSON; list calls this after each row is read.
        target = new Gson().fromJson(target_json, UserBean.class);
    }

    @Override
    protected void beforeInsert() {
        // Fixes target_id from the target user, so that queries by target_id find the row, and
        // saves the target as JSON before storing.
        getUserId();
        target_id = getTargetId();
        target_json = new Gson().toJson(target);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageLetterBean && TextUtils.equals(msg_id, ((MessageLetterBean) o).msg_id);
    }

    /**
     * Callers bind targetId as the first argument and then LIMIT and OFFSET, so the login
     * condition must add no ? of its own.
     */
    private static String getTargetCondition() {
        return "target_id = ? AND " + getLoginCondition();
    }

    /**
     * One page of the conversation with targetId, newest first.
     */
    public static List<MessageLetterBean> getLimit(String targetId, int pageIndex) {
        String sql = "SELECT " + getQueryCols(MessageLetterBean.class) + " FROM " + TABLE + " WHERE " + getTargetCondition()
                + " ORDER BY " + COLUMN_NAME_CREATE_AT + " DESC LIMIT ? OFFSET ?";
        // Pages start at 1: with a page count of 20, page 3 skips 40 rows.
        return list(sql, new String[]{targetId, String.valueOf(DEFAULT_PAGE_COUNT),
                String.valueOf((pageIndex - 1) * DEFAULT_PAGE_COUNT)});
    }

    /**
     * The newest letter of each conversation, newest first. SQLite takes the bare columns from the
     * row that holds MAX(create_at) in each group.
     */
    static List<MessageLetterBean> getLastOfEachTarget(int pageIndex, int pageCount) {
        String sql = "SELECT " + getQueryCols(MessageLetterBean.class) + ", MAX(" + COLUMN_NAME_CREATE_AT + ") FROM " + TABLE
                + " WHERE " + getLoginCondition() + " GROUP BY target_id ORDER BY " + COLUMN_NAME_CREATE_AT + " DESC LIMIT ? OFFSET ?";
        // pageIndex 2 with pageCount 10 skips the first 10 conversations.
        return list(sql, new String[]{String.valueOf(pageCount), String.valueOf((pageIndex - 1) * pageCount)});
    }

    private static List<MessageLetterBean> list(String sql, String[] args) {
        List<MessageLetterBean> list = new ArrayList<MessageLetterBean>();
        Cursor cursor = MolizhenDBManager.getShared().query(sql, args);
        try {
            // If a row fails to map, reading stops and the beans read so far are returned; the
            // cursor is closed in every case.
            while (cursor.moveToNext()) {
                MessageLetterBean bean = new MessageLetterBean();
                bean.setByCursor(cursor);
                bean.afterQuery();
                list.add(bean);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return list;
    }

    public static void updateToRead(String targetId) {
        ContentValues cvs = new ContentValues();
        cvs.put(COLUMN_NAME_STATE_READ, STATE_READ);
        // Marks every letter of the conversation read, received and sent alike, for the current
        // login only.
        MolizhenDBManager.getShared().update(TABLE, cvs, getTargetCondition(), new String[]{targetId});
    }

    public static int getUnreadCount() {
        return getUnreadCount(MessageLetterBean.class);
    }

    public static int getUnreadCount(String targetId) {
        Cursor cursor = MolizhenDBManager.getShared().query("SELECT COUNT(1) FROM " + TABLE + " WHERE "
                + COLUMN_NAME_STATE_READ + " = " + STATE_UNREAD + " AND " + getTargetCondition(), new String[]{targetId});
        try {
            // An empty result gives 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the whole conversation with targetId.
     */
    public static void remove(String targetId) {
        // Deletes only the current login's rows.
        MolizhenDBManager.getShared().execute("DELETE FROM " + TABLE + " WHERE " + getTargetCondition(), new Object[]{targetId});
    }
}
