/*
 * Reads and writes app state in Android SharedPreferences through static methods that each open a
 * named preferences file, then either read one typed value with a fixed default or write one value
 * with a synchronous commit. Update timestamps go to the USER_PREFER file, ints under
 * caller-chosen keys go to a separate file, most flags and live-stream settings share a third
 * file, and saveObject and readObject store any Serializable under any file and key as a Base64
 * string. Nothing is cached between calls, so each getter sees the last committed write, and a
 * getter's default holds only until its matching setter first runs.
 */
package com.velnerix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velnerix.constant.HFConstant;
import com.velnerix.pojo.SRVideoMatadataConfigs;
import com.velnerix.websocket.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Set;

/**
 * Every method needs a non-null Context except getLastUpdateTime and setLastUpdateTime, which
 * check for it; the others call getSharedPreferences on it at once and throw a
 * NullPointerException on null.
 */
public class PrefrenceUtil {

    /**
     * Public key read and written in the settings file by getKey_LiveEvent and putKey_LiveEvent.
     */
    public static final String Key_LiveEvent = "key_liveevent";
    /**
     * The public UPDATETIME-style keys are plain strings that callers can pass as the name
     * argument of getLastUpdateTime and setLastUpdateTime; two equal strings in one file address
     * the same stored value.
     */
    public static final String USER_COLLECT_LIST_UPDATETIME = "user_collect_list_updatetime";
    public static final String USER_HISTORY_LIST_UPDATETIME = "user_history_list_updatetime";
    public static final String USER_SELF_LIST_UPDATETIME = "user_self_list_updatetime";
    public static final String Video_Dynamic_Attention_UPDATETIME = "video_dynamic_attention_updatetime";
    public static final String VIDEO_GAME_UPDATETIME = "video_game_updatetime";
    public static final String VIDEO_ATTENTION_GAME_UPDATETIME = "video_attention_game_updatetime";
    public static final String VIDEO_POPULAR_GAME_UPDATETIME = "video_popular_game_updatetime";
    public static final String VIDEO_Dynamic_Recent_UPDATETIME = "video_dynamic_recent_updatetime";
    public static final String VIDEO_FEATURED_UPDATETIME = "video_featured_updatetime";
    public static final String VIDEO_POPULAR_UPDATETIME = "video_popular_updatetime";
    public static final String VIDEO_RECENT_UPDATETIME = "video_recent_updatetime";
    public static final String SEARCH_LIST_UPDATETIME = "search_list_updatetime";
    public static final String SEARCH_VIDEO_UPDATETIME = "search_video_updatetime";
    public static final String GAME_LIST_UPDATETIME = "game_list_updatetime";
    public static final String USER_GAMEATTENTION_LIST_UPDATETIME = "user_gameattention_list_updatetime";
    public static final String Recomment_LIST_UPDATETIME = "recomment_list_updatetime";
    public static final String Elite_List_UpdateTime = "elite_list_updatetime";
    public static final String Choiceness_List_UpdateTime = "choiceness_list_updatetime";
    public static final String PERSON_FANS_LIST_UPDATETIME = "person_fans_list_updatetime";
    public static final String PERSON_IDOL_LIST_UPDATETIME = "person_idol_list_updatetime";
    public static final String USER_SEARCH_LIST_UPDATETIME = "user_search_list_updatetime";
    public static final String Dresser_LIST_UPDATETIME = "dresser_list_updatetime";
    public static final String USER_VIDEO_PRAISE = "user_video_praise";
    public static final String CONTACTS_LIST_UPDATETIME = "contacts_list_updatetime";
    /**
     * Name of the preferences file opened only by getLastUpdateTime and setLastUpdateTime.
     */
    private static final String USER_PREFER = "com.molizhen.user";
    /**
     * Name of the file shared by the flag and live-setting methods below, so their keys must stay
     * distinct from one another.
     */
    private static final String Molizhen_Setting = "com.molizhen.settings";
    /**
     * Private key strings: changing one of these values makes existing installs fall back to the
     * getter's default, because the entry saved under the old string is no longer read.
     */
    private static final String _Setting_Mic = "_setting_mic";
    private static final String IsShowDialogWarnNotWifi = "isShowDialogWarnNotWifi";
    private static final String _Setting_Wifi = "_setting_wifi";
    private static final String _Setting_Quality = "_setting_quality";
    private static final String _Setting_ConfigVerCode = "_setting_configvercode";
    private static final String _Setting_Quality_Live = "_setting_quality_live";
    private static final String StickGameId = "stick_game_id";
    private static final String IsFirstUseMolizhen = "isFirstUseMolizhen";
    private static final String verUrl = "updateVersionUrl";
    private static final String AutoPlayInWifi = "autoPlayInWifi";
    private static final String Pushable = "pushable";

    /**
     * Key of a string set; see getLiveLogsList for its null default.
     */
    private static final String LiveLogsList = "LiveLogsList";
    private static final String LiveMode = "LiveMode";
    private static final String IsSupportRay = "isSupportRay";
    private static final String LiveReconnectInterval = "liveReconnectInterval";
    /**
     * Name of the file used only by getSettingInt and putSettingInt, which keeps caller-chosen int
     * keys apart from the fixed keys of the other settings file.
     */
    private static final String MagicRecoder = "MagicRecoder";
    private static SharedPreferences preference;
    private static final String CurrentLiveLogEventID = "currentLiveLogEventID";

    /**
     * 获取上次更新数据时间
     */
    public static Long getLastUpdateTime(Context context, String name) {
        // A null context yields -1, which callers can tell apart from a real timestamp since
        // currentTimeMillis is positive.
        if (context == null) {
            return -1L;
        }
        SharedPreferences sf = context.getSharedPreferences(USER_PREFER,
                Context.MODE_PRIVATE);
        // A key never written returns the current time, so a list that was never stored reads as
        // just updated; e.g. with no entry, now minus the result is about 0 rather than the list's
        // real age.
        return sf.getLong(name, System.currentTimeMillis());
    }

    /**
     * 记录上次更新数据时间
     *
     * @param context
     */
    public static void setLastUpdateTime(Context context, String name) {
        // A null context skips the write without any signal.
        if (context == null) {
            return;
        }
        SharedPreferences sf = context.getSharedPreferences(USER_PREFER,
                Context.MODE_PRIVATE);
        // Stores the moment of this call, not any server time; commit writes synchronously on the
        // calling thread and its boolean result is dropped, so a failed write goes unnoticed.
        sf.edit()
                .putLong(name, System.currentTimeMillis()).commit();

    }

    public static boolean getIsFirstUseMolizhen(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install reads as first use until the setter stores false.
        return sf.getBoolean(IsFirstUseMolizhen, true);
    }

    public static void setIsFirstUseMolizhen(Context context, boolean value) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putBoolean(IsFirstUseMolizhen, value).commit();
    }

    public static boolean getIsShowDialogWarnNotWifi(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // True by default, so the warning stays on until the caller stores false.
        return sf.getBoolean(IsShowDialogWarnNotWifi, true);
    }

    public static void putIsShowDialogWarnNotWifi(Context context, boolean value) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putBoolean(IsShowDialogWarnNotWifi, value).commit();
    }

    public static String getStickGameId(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Empty string, not null, when no game id has been stored.
        return sf.getString(StickGameId, "");
    }

    public static void putStickGameId(Context context, String gameId) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Passing null to putString removes the key, after which the getter returns the empty
        // default again.
        sf.edit().putString(StickGameId, gameId).commit();
    }

    public static String getUpdateVersionUrl(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Empty string when no URL has been saved.
        return sf.getString(verUrl, "");
    }

    public static void putUpdateVersionUrl(Context context, String url) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putString(verUrl, url).commit();
    }

    public static boolean getPushable(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Push defaults to on until putPushable stores false.
        return sf.getBoolean(Pushable, true);
    }

    public static void putPushable(Context context, boolean pushable) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putBoolean(Pushable, pushable).commit();
    }

    public static boolean getAutoPlayInWifi(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Auto-play defaults to on until the setter stores false.
        return sf.getBoolean(AutoPlayInWifi, true);
    }

    public static void putAutoPlayInWifi(Context context, boolean autoPlayInWifi) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putBoolean(AutoPlayInWifi, autoPlayInWifi).commit();
    }
    // 　保存指定的object
    public static void saveObject(Context context, String sharedPrefName, String keyName, Serializable object) {
        // The file is chosen by the caller, so this can write into the same files the fixed-key
        // methods use; a keyName equal to one of their keys would replace that value with a
        // string.
        SharedPreferences preferences = context.getSharedPreferences(sharedPrefName,
                Context.MODE_PRIVATE);
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            // 序列化
            baos = new ByteArrayOutputStream();
            // The whole object graph is written, so every object it reaches must be Serializable,
            // or writeObject throws a NotSerializableException, which is an IOException.
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);

            // 转为String
            String base64 = Base64.encodeBytes(baos.toByteArray());

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(keyName, base64);
            editor.commit();
        } catch (IOException e) {
            // On an IOException nothing is committed, the previous value under keyName is kept and
            // the caller gets no signal.
            e.printStackTrace();
        } finally {
            // Both streams are closed even after a failure, the object stream before the byte
            // stream beneath it.
            CloseUtil.close(oos);
            CloseUtil.close(baos);
        }
    }

    ///读取object
    public static Serializable readObject(Context context, String sharedPrefName, String keyName) {
        SharedPreferences preferences = context.getSharedPreferences(sharedPrefName,
                Context.MODE_PRIVATE);
        Serializable object = null;
        // The empty default lets one isEmpty check cover both a missing key and an empty stored
        // value.
        String strObj = preferences.getString(keyName, "");
        if (!TextUtils.isEmpty(strObj)) {
            ByteArrayInputStream bais = null;
            ObjectInputStream bis = null;
            try {
                // base64 to byte[]
                byte[] base64 = Base64.decode(strObj.getBytes());

                // 反序列化
                bais = new ByteArrayInputStream(base64);
                bis = new ObjectInputStream(bais);
                // The cast needs the stored class to still be present and compatible; any failure,
                // from a malformed Base64 string to a changed class, is swallowed by the empty
                // catch and leaves object null.
                object = (Serializable) bis.readObject();
            } catch (Exception e) {

            } finally {
                CloseUtil.close(bis);
                CloseUtil.close(bais);
            }
        }
        // Null means missing, empty or unreadable; callers cannot tell which.
        return object;
    }

    public static void remove(Context context, String sharedPrefName, String keyName) {
        SharedPreferences preferences = context.getSharedPreferences(sharedPrefName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Removing a key that does not exist leaves the file unchanged.
        editor.remove(keyName);
        editor.commit();
    }

    /**
     * 读取 MagicRecoder 配置中的 int 值
     *
     * @param context
     * @param key
     * @param defValue
     */
    public static int getSettingInt(Context context, String key, int defValue) {
        // Reads the separate int file, so a key stored here is not visible through the other
        // settings getters.
        SharedPreferences sf = context.getSharedPreferences(MagicRecoder,
                Context.MODE_PRIVATE);
        // getInt throws ClassCastException if the key holds a non-int value in this file.
        return sf.getInt(key, defValue);
    }

    /**
     * 写入 MagicRecoder 配置中的 int 值
     *
     * @param context
     * @param key
     * @param value
     */
    public static void putSettingInt(Context context, String key, int value) {
        SharedPreferences sf = context.getSharedPreferences(MagicRecoder,
                Context.MODE_PRIVATE);
        sf.edit().putInt(key, value).commit();
    }

    public static boolean get_Setting_Mic(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Microphone setting defaults to enabled.
        return sf.getBoolean(_Setting_Mic, true);
    }

    public static void put_Setting_Mic(Context context, boolean micEnable) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putBoolean(_Setting_Mic, micEnable).commit();
    }

    public static int get__Setting_Quality(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Quality id 0 when unset; this key is separate from the live quality key read by
        // getLiveQuality, which defaults to 1.
        return sf.getInt(_Setting_Quality, 0);
    }

    public static void put_Setting_Quality(Context context, int qualityId) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putInt(_Setting_Quality, qualityId).commit();
    }

    public static boolean get_Setting_Wifi(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Defaults to true until put_Setting_Wifi stores false.
        return sf.getBoolean(_Setting_Wifi, true);
    }

    public static void put_Setting_Wifi(Context context, boolean notWifiEnable) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putBoolean(_Setting_Wifi, notWifiEnable).commit();
    }

    public static int get__Setting_ConfigVerCode(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Config version code reads as 1 when nothing is stored, so a comparison against it treats
        // an install with no saved code as version 1.
        return sf.getInt(_Setting_ConfigVerCode, 1);
    }

    public static void put_Setting_ConfigVerCode(Context context, int verCode) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putInt(_Setting_ConfigVerCode, verCode).commit();
    }

    public static String get_Setting_LiveMode(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Live mode defaults to "cdn"; the setter stores any string as given, with no check.
        return sf.getString(LiveMode, "cdn");
    }

    public static void put_Setting_LiveMode(Context context, String liveMode) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putString(LiveMode, liveMode).commit();
    }


    public static int get_Setting_LiveReconnectInterval(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Default is 30 * 1000 = 30000; the setter stores whatever int it receives, zero or
        // negative included.
        return sf.getInt(LiveReconnectInterval, 30 * 1000);
    }

    public static void put_Setting_LiveReconnectInterval(Context context, int liveReconnectInterval) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putInt(LiveReconnectInterval, liveReconnectInterval).commit();
    }

    public static boolean get_Setting_IsSupportRay(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Defaults to true until the setter stores false.
        return sf.getBoolean(IsSupportRay, true);
    }

    public static void put_Setting_IsSupportRay(Context context, boolean isSupprotRay) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putBoolean(IsSupportRay, isSupprotRay).commit();
    }

    public static void setLiveQuality(Context context, int qualityId) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Stores only the id; getLiveQuality turns it back into a config object.
        sf.edit().putInt(_Setting_Quality_Live, qualityId).commit();
    }

    public static SRVideoMatadataConfigs getLiveQuality(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Id 1 when nothing has been stored.
        int qualityID = sf.getInt(_Setting_Quality_Live, 1);
        // Looks up a config whose configId equals the stored id; e.g. id 3 builds the condition
        // "configId=3".
        SRVideoMatadataConfigs matadataConfig = SRVideoMatadataConfigs.loadByCondition(
                SRVideoMatadataConfigs.class, "configId=" + qualityID);
        // When the lookup yields null, such as for an id with no matching config,
        // HFConstant.SettingDef_MatadataConfig is returned instead.
        if (matadataConfig == null) {
            matadataConfig = HFConstant.SettingDef_MatadataConfig;
        }

        return matadataConfig;
    }

    public static String getKey_LiveEvent(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Empty string when no live event has been stored.
        return sf.getString(Key_LiveEvent, "");
    }

    public static void putKey_LiveEvent(Context context, String liveevent) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putString(Key_LiveEvent, liveevent).commit();
    }

    public static String getCurrentLiveLogEventID(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Empty string when no event id has been stored.
        return sf.getString(CurrentLiveLogEventID, "");
    }

    public static void putCurrentLiveLogEventID(Context context, String eventID) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        sf.edit().putString(CurrentLiveLogEventID, eventID).commit();
    }

    public static Set getLiveLogsList(Context context) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // Null, not an empty set, when nothing is stored, so callers must check for null; the
        // returned set should not be changed in place, so copy it, edit the copy and pass that to
        // putLiveLogsList.
        return sf.getStringSet(LiveLogsList, null);
    }

    public static void putLiveLogsList(Context context, Set logEvents) {
        SharedPreferences sf = context.getSharedPreferences(Molizhen_Setting, Context.MODE_PRIVATE);
        // The raw Set must hold only Strings, since putStringSet stores a set of strings.
        sf.edit().putStringSet(LiveLogsList, logEvents).commit();
    }
}
