package com.velnerix.bean;

import com.google.gson.Gson;
import com.velnerix.pojo.annotation.SRField;
import com.velnerix.pojo.annotation.SRNotField;
import com.velnerix.pojo.annotation.SRTable;

/**
 * Someone acted on the user's video or live (table message_operation, one row per object).
 * action is what was done (e.g. like, comment, gift, subscribe), ctype the kind of object.
 * operator and obj travel as JSON objects and are stored as JSON text.
 */
@SRTable(name = "message_operation", primaryKey = "obj_id")
public class MessageOperationBean extends MessageBean {
    public String action;
    public String ctype;
    public String obj_id;

    @SRNotField
    public UserBean operator;
    @SRNotField
    public Obj obj;

    @SRField("operator")
    public String operator_json;
    @SRField("obj")
    public String obj_json;

    public static class Obj {
        public String title;
        public String cover;
        public boolean isLive;
    }

    public Obj getObj() {
        if (obj == null) {
            obj = new Obj();
        }
        return obj;
    }

    public String getCoverUrl() {
        return getObj().cover;
    }

    @Override
    protected void afterQuery() {
        Gson gson = new Gson();
        operator = gson.fromJson(operator_json, UserBean.class);
        obj = gson.fromJson(obj_json, Obj.class);
    }

    @Override
    protected void beforeInsert() {
        getUserId();
        if (obj_id == null) {
            obj_id = msg_id;
        }
        Gson gson = new Gson();
        operator_json = gson.toJson(operator);
        obj_json = gson.toJson(obj);
    }
}
