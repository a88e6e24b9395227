/*
 * Keeps the current user in a static field and decides whether a session is logged in from that
 * user's token together with a logout flag kept in SharedPreferences. Login and logout update the
 * user, persist it through Java serialization and post a LoginStateEvent on EventBus, 1 for login
 * and 0 for failure or logout. Persisted data lives in two copies, a file at Globals.USERINFO_PATH
 * and one in an app-private directory; reads prefer the first and repair the other copy in the
 * background on the RxJava io scheduler. startup() refreshes the session from the stored token,
 * and the refreshed user is then reloaded with updateUserInfo.
 */
package com.velnerix.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.UserBean;
import com.velnerix.bean.UserBean4Save;
import com.velnerix.bean.UserBeanResponse;
import com.velnerix.bean.UserInfoResponse;
import com.velnerix.bean.event.LoginStateEvent;
import com.velnerix.constant.Globals;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.enums.AuthPlatform;
import com.velnerix.huangfeng.qqapi.QQLoginHelper;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OnRequestListener;
import com.velnerix.ui.BindPhoneAty;
import com.velnerix.ui.LoginAty;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.util.LogTools;
import com.velnerix.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.schedulers.Schedulers;

public class UserCenter {

    private static final String TAG = "UserCenter";

    /**
     * Is_Login and Has_Token share the value 2, so userStatus() cannot tell them apart and the
     * Has_Token test in startup passes in either case.
     */
    private static final int UserStatus_Is_Login = 2;
    private static final int UserStatus_Not_Token = 1;
    private static final int UserStatus_Has_Token = 2;
    /**
     * Current session user; null until the first Login with a non-null user, and kept with an
     * empty ut after logout.
     */
    private static UserBean user;
    /**
     * SharedPreferences file and key for the logout flag: true after logout, false after a Login
     * whose user has a phone.
     */
    private static String LoginStatus_SharedReferenceName = "playsdk.molizhen.loginStatus";
    private static String LogoutStatus_Key = "loginStatus";

    /**
     * Makes Login and logout exclusive with each other; reads of user elsewhere do not take it.
     */
    private static final Object lock = new Object();

    public static UserBean user() {
        return user;
    }

    /**
     * Logged in needs a user, a non-empty token and no logout flag; the flag check reads
     * SharedPreferences on each call.
     */
    public static boolean isLogin() {
        return user != null && !TextUtils.isEmpty(user.ut) && !isLogoutStatus(VelnerixApp.getAppContext());
    }

    public static void toLogin(Context context) {
        LoginAty.start(context);
    }

    public static boolean isBinding() {
        return user != null && !TextUtils.isEmpty(user.phone);
    }

    public static void Login(Context context, UserBean user) {
        Login(context, user, true);
    }

    /**
     * A null user is ignored and no event is posted. A user without a phone still becomes current
     * and triggers event 1, but is neither saved nor clears the logout flag, so isLogin() stays
     * false if that flag was set.
     */
    public static void Login(Context context, UserBean user, boolean save) {
        synchronized (lock) {
            if (user != null) {
                UserCenter.user = user;
                if (isBinding()) {
                    if(save){saveUserInfoToSD(user);}
                    updateLoginStatus(context, false);
                }
                EventBus.getDefault().post(new LoginStateEvent(1));
            }
        }
    }

    /**
     * apply() writes to disk asynchronously while getBoolean sees the new value at once; a null
     * context skips the write.
     */
    private static void updateLoginStatus(Context context, boolean isLogout){
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(LoginStatus_SharedReferenceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(LogoutStatus_Key, isLogout);
            editor.apply();
        }
    }

    /**
     * Returns false when the key was never written or context is null.
     */
    private static boolean isLogoutStatus(Context context){
        boolean loggedOut = false;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(LoginStatus_SharedReferenceName, Context.MODE_PRIVATE);
            loggedOut = sp.getBoolean(LogoutStatus_Key, false);
        }
        return loggedOut;
    }

    /**
     * Clears the token instead of dropping the user, so the record stays in memory and on disk
     * without a token; does nothing when no user is set.
     */
    public static void logout(Context context) {
        synchronized (lock) {
            if (user != null) {
                user.ut = "";
                // Saved to both copies, so a later startup finds an empty token and skips the
                // refresh.
                saveUserInfoToSD(user);
                updateLoginStatus(context, true);
                noticeLoginFailed();
                QQLoginHelper.getInstance().logout(context);
            }
        }
    }

    /**
     * Returns Not_Token (1) only when not logged in and the stored record has an empty token,
     * otherwise 2; getUserInfoFromSD falls back to a new object, so the token test decides.
     */
    private static int userStatus() {
        int status = UserStatus_Is_Login;
        if (!isLogin()) {
            UserBean4Save ui = getUserInfoFromSD();
            if (ui == null
                    || TextUtils.isEmpty(ui.ut)) {
                status = UserStatus_Not_Token;
            }
        }

        return status;
    }

    /**
     * Also posted by logout, so event 0 means both a failed login and a logged-out session.
     */
    public static void noticeLoginFailed() {
        EventBus.getDefault().post(new LoginStateEvent(0));
    }

    /**
     * Needs a stored token; on success the returned user takes that token, becomes current without
     * being saved, and is then reloaded by id in updateUserInfo, which saves it. Failures are only
     * logged.
     */
    private static void refreshToken(final Context context) {
        final UserBean4Save ui = getUserInfoFromSD();
        if(ui != null &&  ui.ut != null) {
            HttpManager.loadData("post", "/users/refresh_token"
                    , HttpManager.getRefreshTokenParams(ui.ut), new OnRequestListener<UserInfoResponse>() {
                @Override
                public void loadDataSuccess(UserInfoResponse resp) {
                    if (resp.isSuccess()) {
                        LogTools.i(TAG, "refreshToken successfully.");
                        // The token is copied before Login because isLogin() requires a non-empty
                        // ut.
                        resp.data.user.ut = ui.ut;
                        Login(context, resp.data.user, false);
                        updateUserInfo(resp.data.user.user_id);
                    } else {
                        LogTools.i(TAG, "refreshToken failed, status:" + resp.status);
                    }
                }

                @Override
                public void loadDataError(Throwable t) {
                    LogTools.i(TAG, "refreshToken failed. e:" + t.toString());
                }
            }, UserInfoResponse.class);
        }
    }

    /**
     * The application context is passed on because the asynchronous callbacks keep it. Refresh is
     * skipped after an explicit logout, since the flag stays true until a Login with a phone.
     */
    public static void startup(Context context) {
        Context applicationContext = context.getApplicationContext();
        if(userStatus() == UserStatus_Has_Token && !isLogoutStatus(applicationContext)) {
            // load user info from sdcard
            refreshToken(applicationContext);
        }
    }

    /**
     * context must be a BaseAty; any other Context fails the cast.
     */
    public static void toBinding(Context context) {
        WXIntent intent = new WXIntent(context.getPackageName(), BindPhoneAty.class);
        ((BaseAty) context).startPluginActivity(intent);
    }

    /**
     * Writes both copies on an io thread and returns before the write finishes.
     */
    public static void saveUserInfoToSD(UserBean userInfo) {
        saveUserInfoToSD(new UserBean4Save(userInfo), false);
    }

    /**
     * onlySDCard true writes only the USERINFO_PATH copy; it is used when restoring that copy from
     * the internal one.
     */
    private static void saveUserInfoToSD(final UserBean4Save userInfo
            , final boolean onlySDCard) {

        Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                saveUserInfoToFile(userInfo, getUserFileSD(true));
                if(!onlySDCard){
                    saveUserInfoToInternal(userInfo);
                }
                return null;
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    private static void saveUserInfoToInternal(UserBean4Save userInfo){
        saveUserInfoToFile(userInfo, getUserFileInternal(true));
    }

    /**
     * Reads on the caller's thread. When the USERINFO_PATH copy is missing or unreadable, the
     * internal copy is used and written back to that path; otherwise the internal copy is
     * refreshed in the background. An empty internal copy yields a new UserBean4Save, which is
     * also written back.
     */
    public static UserBean4Save getUserInfoFromSD() {


        File userFileSD = getUserFileSD(false);
        UserBean4Save userInfo = getUserInfoFromFile(userFileSD);

        if(userInfo == null){
            userInfo = getUserInfoFromInternal();
            if(userInfo != null){
                saveUserInfoToSD(userInfo, true);
            }
        } else {
            copyUserInfo2Internal(userFileSD, userInfo);
        }

        return userInfo;
    }

    /**
     * Rewrites the internal copy when it is missing or its lastModified is more than 100 ms older.
     * Example: times 5000 and 4850 differ by 150, so it is rewritten; 5000 and 4950 differ by 50,
     * so it is kept.
     */
    private static void copyUserInfo2Internal(final File userFileSD, final UserBean4Save userInfo) {
        Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                File userFileInternal = getUserFileInternal(false);
                boolean save = userFileInternal == null || !userFileInternal.exists();
                if(!save){
                    save = userFileSD.lastModified() - userFileInternal.lastModified() > 100;
                }
                if(save){
                    saveUserInfoToInternal(userInfo);
                }
                return null;
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    /**
     * Does not return null: a missing or unreadable file gives a new UserBean4Save.
     */
    private static UserBean4Save getUserInfoFromInternal(){
        UserBean4Save userInfo = getUserInfoFromFile(getUserFileInternal(false));
        if(userInfo == null){
            userInfo = new UserBean4Save();
        }
        return userInfo;
    }

    /**
     * A null or missing file yields null, and so does any error while reading, such as a corrupt
     * file or a class mismatch, after it is printed.
     */
    private static UserBean4Save getUserInfoFromFile(File userInfoFile) {
        UserBean4Save userInfo = null;

        if (userInfoFile != null && userInfoFile.exists()) {

            ObjectInputStream ois = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(userInfoFile);
                ois = new ObjectInputStream(fis);
                userInfo = (UserBean4Save) ois.readObject();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                Utility.closeSafely(ois);
                Utility.closeSafely(fis);
            }
        }
        return userInfo;
    }

    /**
     * Replaces the file's contents; a null file is skipped and errors are only printed.
     */
    private static void saveUserInfoToFile(UserBean4Save userInfo, File userInfoFile) {
        if (userInfoFile != null) {
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(new FileOutputStream(userInfoFile));
                oos.writeObject(userInfo);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                Utility.closeSafely(oos);
            }
        }
    }

    /**
     * Returns the File for USERINFO_PATH whether or not it exists. With create, it makes
     * DATA_PATH, deleting a plain file in its place, then an empty file. null only if an exception
     * is thrown before the File is built.
     */
    @Nullable
    private static File getUserFileSD(boolean create) {
        File userInfoFile = null;
        try {
            userInfoFile = new File(Globals.USERINFO_PATH);

            boolean exists = userInfoFile.exists();
            if (!exists && create) {
                File userInfoFileDir = new File(Globals.DATA_PATH);
                if (userInfoFileDir.exists() && userInfoFileDir.isDirectory()) {
                    userInfoFile.createNewFile();
                } else {
                    if (userInfoFileDir.exists() && !userInfoFileDir.isDirectory()) {
                        userInfoFileDir.delete();
                    }
                    if (userInfoFileDir.mkdirs()) {
                        userInfoFile.createNewFile();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return userInfoFile;
    }

    /**
     * getDir creates the private directory; the checks after it also replace a plain file of that
     * name. Returns USERINFO_NAME inside it, creating the file when asked.
     */
    @Nullable
    private static File getUserFileInternal(boolean create) {

        File userInfoFile = null;
        try {
            File userInfoFileDir = VelnerixApp.getAppContext().getDir(Globals.USERINFO_DIR_INT, Context.MODE_PRIVATE);
            if(userInfoFileDir.exists() && !userInfoFileDir.isDirectory()){
                userInfoFileDir.delete();
            }

            if(!userInfoFileDir.exists()){
                userInfoFileDir.mkdirs();
            }

            userInfoFile = new File(userInfoFileDir, Globals.USERINFO_NAME);
            boolean exists = userInfoFile.exists();
            if(!exists 
                    && create) {
                userInfoFile.createNewFile();
                
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return userInfoFile;
    }

    /**
     * The reply goes to UserResponseParser, which logs in and saves on success or posts event 0,
     * using the application context it holds.
     */
    public static void partnerLogin(Context context, AuthPlatform platform
            , String openid, String token) {
        HttpManager.loadData("post", "/partner/users/login"
                , HttpManager.getPartnerLoginParams(platform, token, openid)
                , new UserResponseParser(context.getApplicationContext()), UserInfoResponse.class);
    }

    private static void updateUserInfo(@Nullable String userId) {
        updateUserInfo(userId, null);
    }

    /**
     * An empty userId falls back to the current user's id; with neither, no request is made and
     * the listener is never called.
     */
    public static void updateUserInfo(@Nullable String userId
            , final OnRequestListener<UserBeanResponse> listener) {
        if (TextUtils.isEmpty(userId)) {
            if (user != null) {
                userId = user.user_id;
            }
        }
        if (!TextUtils.isEmpty(userId)) {

            // Captured at request time and put back on the reloaded user, since the reply's user
            // replaces the current one whole.
            final String ut=Utility.getUt();
            HttpManager.loadData("get", "/users/" + userId, null
                    , new OnRequestListener<UserBeanResponse>() {
                @Override
                public void loadDataSuccess(UserBeanResponse response) {
                    if (response != null) {
                        if (response.isSuccess()) {
                            // The user is replaced only if still logged in with the same id, so a
                            // reply arriving after logout or an account change is ignored.
                            if (isLogin() && user.user_id.equals(response.data.user_id)) {
                                user = response.data;
                                user.ut = ut;
                                saveUserInfoToSD(user);
                            }
                        } else {
                            LogTools.i(TAG, "updateUserInfo failed, status:" + response.status);
                        }
                    }

                    // The listener gets every reply, including unsuccessful and null ones.
                    if(listener != null){
                        listener.loadDataSuccess(response);
                    }
                }

                @Override
                public void loadDataError(Throwable t) {
                    LogTools.e(TAG, "updateUserInfo failed, error msg :" + t.getMessage());
                    if(listener != null){
                        listener.loadDataError(t);
                    }
                }
            }, UserBeanResponse.class);
        }
    }

    /**
     * Handles partner login replies: a successful one logs in and saves; a failed, null or errored
     * one posts event 0.
     */
    private static class UserResponseParser implements OnRequestListener {
        private Context context;

        private UserResponseParser(Context context) {
            this.context = context;
        }

        @Override
        public void loadDataSuccess(Object t) {
            UserInfoResponse uir = (UserInfoResponse) t;
            if (uir != null) {
                if (uir.isSuccess()) {
                    // The token comes beside the user in the reply, so it is moved into the user
                    // before Login.
                    uir.data.user.ut = uir.data.ut;
                    Login(context, uir.data.user, true);
                } else {
                    noticeLoginFailed();
                }
            } else {
                noticeLoginFailed();
            }
        }

        @Override
        public void loadDataError(Throwable t) {
            LogTools.e(TAG, "mm-->loadDataError e:" + t.toString());
            noticeLoginFailed();
        }
    }
}
