/*
 * Abstract base for locally stored messages. It builds SQL WHERE fragments and wraps SRObject's
 * storage calls. Each row has a read state, a creation time, a msg_id and a user_id. Queries
 * accept rows whose user_id is "all", plus the current user's id when someone is logged in.
 * Subclasses supply beforeInsert, which the insert paths here call before writing, and afterQuery,
 * which getAll, getLimit and getLast call after reading. Unread counts combine MessageSystemBean
 * rows with MessageLetterBean's own count.
 */
package com.velnerix.bean;

import android.support.annotation.IntDef;

import com.velnerix.base.UserCenter;
import com.velnerix.pojo.SRObject;
import com.velnerix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class MessageBean extends SRObject {

    public static final int DEFAULT_PAGE_COUNT = 20;
    public static final int STATE_UNREAD = 0;
    public static final int STATE_READ = 1;

    /**
     * Boxed Integer that the constructor sets to STATE_UNREAD. It must be non-null when
     * updateToRead runs, because the == comparison there unboxes it.
     */
    @STATE
    public Integer state_read;

    public Double create_at;

    public String msg_id;

    public String user_id;

    public static final String COLUMN_NAME_USER_ID = "user_id";
    public static final String COLUMN_NAME_MSG_ID = "msg_id";
    public static final String COLUMN_NAME_STATE_READ = "state_read";
    public static final String COLUMN_NAME_CREATE_AT = "create_at";


    /**
     * A user_id value that the login conditions always accept, for rows meant for every user.
     */
    public static final String VALUE_DEFAULT_USER_ID = "all";

    public String getUserId() {
        // Fills user_id on first use from the logged-in user, or with an empty string when logged
        // out. The value is stored, so later calls return it even after the login changes.
        if (StringUtils.isEmpty(user_id)) {
            user_id = UserCenter.isLogin() ? UserCenter.user().user_id : "";
        }
        return user_id;
    }


    @IntDef({STATE_UNREAD, STATE_READ})
    public @interface STATE {
    }

    public MessageBean() {
        this.state_read = STATE_UNREAD;
    }

    // 转义SQL字符串字面量中的单引号
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal. A null
        // passes through, and the callers' concatenation then writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    protected static String getUnreadCountCondition() {
        // For example, when logged out this gives state_read = 0 AND user_id = 'all'.
        String condition = COLUMN_NAME_STATE_READ + " = " + STATE_UNREAD;
        condition += getLoginConditionWithAnd();
        return condition;
    }

    protected static String getLoginCondition() {
        String condition = "";
        if (!UserCenter.isLogin()) {
            condition += (COLUMN_NAME_USER_ID + " = '" + VALUE_DEFAULT_USER_ID + "'");
        } else {
            // When logged in, this gives user_id in ('<id>','all') with the id escaped.
            condition += (COLUMN_NAME_USER_ID + " in ('" + escapeSql(UserCenter.user().user_id) + "','" + VALUE_DEFAULT_USER_ID + "')");
        }
        return condition;
    }

    protected static String getLoginConditionWithAnd() {
        return " AND " + getLoginCondition();
    }

    public static <T extends MessageBean> int getUnreadCount(Class<T> clazz) {
        return getCountOf(clazz, getUnreadCountCondition());
    }

    /**
     * 系统消息或私信是否有未读
     * @return
     */
    public static boolean hasUnreadMessageOfAll() {
        // System messages are checked first, and letters are counted only when no system message
        // is unread.
        boolean hasUnread = getUnreadCount(MessageSystemBean.class) > 0;
        if (!hasUnread) {
            hasUnread = MessageLetterBean.getUnreadCount() > 0;
        }
        return hasUnread;
    }

    public static int getUnreadCountOfAll() {
        return getUnreadCount(MessageSystemBean.class) + MessageLetterBean.getUnreadCount();
    }

    public static <T extends MessageBean> int getCount(Class<T> clazz) {
        // Passes a null condition instead of the login filter that getUnreadCount uses.
        return getCountOf(clazz, null);
    }

    @Override
    public boolean insertOrUpdate() {
        // beforeInsert runs first so the subclass can prepare its fields before SRObject writes
        // the row.
        beforeInsert();
        return super.insertOrUpdate();
    }

    public static <T extends MessageBean> boolean insertOrUpdateList(Class<T> clazz, List<T> list) {
        // A null or empty list returns false without touching storage. Otherwise each bean is
        // prepared and the result of the batch write is returned.
        if (list != null && !list.isEmpty()) {
            for (T bean : list) {
                bean.beforeInsert();
            }
            return SRObject.insertOrUpdateList(clazz, list, "");
        }
        return false;
    }

    public static <T extends MessageBean> boolean insertIfNotExit(Class<T> clazz, List<T> list) {
        boolean suc = false;
        if (list != null && !list.isEmpty()) {
            // The result is true only if every per-item insert succeeds. After one fails, suc
            // stays false but the remaining items are still inserted. A null or empty list returns
            // false.
            suc = true;
            for (T bean : list) {
                boolean r = insertIfNotExit(clazz, bean);
                if (suc) {
                    suc = r;
                }
            }
        }
        return suc;
    }

    public static <T extends MessageBean> boolean insertIfNotExit(Class<T> clazz, T bean) {
        if (bean == null) {
            return false;
        }
        // An existing msg_id counts as success and the row is not rewritten. This check matches on
        // msg_id only, with no login filter.
        if (isExit(clazz, bean.msg_id)) {
            return true;
        }
        return bean.insertOrUpdate();
    }

    public static <T extends MessageBean> boolean isExit(Class<T> clazz, String msg_id) {
        return getCountOf(clazz, COLUMN_NAME_MSG_ID + " = '" + escapeSql(msg_id) + "'") > 0;
    }

    public static <T extends MessageBean> List<T> getAll(Class<T> clazz) {
        // Newest first.
        List<T> list = listByCondition(clazz, getLoginCondition(), COLUMN_NAME_CREATE_AT + " DESC", null);
        if (list != null) {
            for (T bean : list) {
                bean.afterQuery();
            }
        }
        return list;
    }

    public static <T extends MessageBean> List<T> getLimit(Class<T> clazz, int pageIndex, int pageCount) {
        // pageIndex starts at 1. For example, page 2 with pageCount 20 passes 20 OFFSET 20, which
        // gives rows 21 to 40.
        List<T> list = listByCondition(clazz, getLoginCondition(), COLUMN_NAME_CREATE_AT + " DESC ", pageCount + " OFFSET " + (pageIndex - 1) * pageCount);
        if (list != null && !list.isEmpty()) {
            for (T bean : list) {
                bean.afterQuery();
            }
        }
        return list;
    }

    public static <T extends MessageBean> List<T> getLimit(Class<T> clazz, int pageIndex) {
        return getLimit(clazz, pageIndex, DEFAULT_PAGE_COUNT);
    }

    public static <T extends MessageBean> T getLast(Class<T> clazz, String table) {
        // Loads the row whose create_at equals the newest create_at visible to the current user in
        // table. table must name the table stored for clazz.
        T bean = loadByCondition(clazz, COLUMN_NAME_CREATE_AT + " = " +
                "(SELECT MAX(" + COLUMN_NAME_CREATE_AT + ") FROM " + table +" WHERE " +
                getLoginCondition() + ") ");
        if (bean != null) {
            bean.afterQuery();
        }
        return bean;
    }

    public static <T extends MessageBean> void updateToRead(Class<T> clazz, List<T> list) {
        ArrayList<T> temp = new ArrayList<>();
        for (T bean : list) {
            // Only unread beans are switched to read and collected, so rows already read are not
            // rewritten. The beans in the list are changed in place.
            if (bean.state_read == STATE_UNREAD) {
                bean.state_read = STATE_READ;
                temp.add(bean);
            }
        }
        // An empty temp list returns false without a write. The result is ignored either way.
        insertOrUpdateList(clazz, temp);
    }

    /**
     * Called on each bean loaded by getAll, getLimit and getLast.
     */
    protected abstract void afterQuery();

    /**
     * Called on each bean before insertOrUpdate and insertOrUpdateList write it.
     */
    protected abstract void beforeInsert();

}
