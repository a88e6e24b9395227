package com.velnerix.util;

import android.content.Intent;
import android.text.TextUtils;

import com.velnerix.application.VelnerixApp;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.PersonalInfoAty;
import com.velnerix.ui.WebBrowserAty;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandUtils {

    private static final String SCHEME_HTTP = "http://";
    private static final String SCHEME_HTTPS = "https://";

    public static final String SCHEME_PLAYSDK = "playsdk://";
    private static final String ACTION_USER = "user";
    private static final String ACTION_GAME = "game";
    private static final String ACTION_VIDEO = "video";
    private static final String ACTION_XINYOU = "xinyou";
    public static final String ACTION_CHANNELS = "channels";
    public static final String ACTION_SUB_ELITE = "elite";
    public static final String ACTION_SUB_GAMES = "games";
    public static final String ACTION_VIDEOS = "videos";
    private static final String ACTION_SUB_NEW_GAME_LIST = "action_type_new_game_list";


    private static final String PARAM_INTENT = "intent";
    private static final String PARAM_MIN_V = "min_v";
    private static final String PARAM_MAX_V  ="max_v";

    private static final Pattern PLAYSDK_PATTERN = Pattern.compile("^playsdk://(.*?)/(.*?)$");

    private CommandUtils(){
    }

    public static WXIntent parseCommand(String command){
        WXIntent intent = null;
        if(TextUtils.isEmpty(command)){
            //nothing.....
        }else if(command.startsWith(SCHEME_PLAYSDK)){
            intent = parseInternalCommand(command);
        }else if(command.toLowerCase().startsWith(SCHEME_HTTP) || command.toLowerCase().startsWith(SCHEME_HTTPS)){
            intent = WebBrowserAty.getLaunchIntent(VelnerixApp.getAppContext().getString(R.string.app_name),command,true);
        }else {
            JSONObject commandJson = null;
            try {
                commandJson = new JSONObject(command);
            } catch (JSONException e1) {
                commandJson = null;
            }
            intent = parseCommand(commandJson);
        }

        return intent;
    }

    private static WXIntent parseCommand(JSONObject command){
        WXIntent intent = null;
        if(command != null){
            int versionCode = AndroidUtils.getVersionCode(VelnerixApp.getAppContext());
            // Missing bounds default to the app's own version code, so they never reject; with
            // version 30, min_v 25 and no max_v the range is 25 to 30 and passes.
            int minVersion = command.optInt(PARAM_MIN_V,versionCode);
            int maxVersion = command.optInt(PARAM_MAX_V,versionCode);
            if(versionCode >= minVersion && versionCode <= maxVersion){
                try{
                    // A missing intent key yields an empty string from optString; any parse
                    // failure is caught and yields null.
                    Intent intentTemp = Intent.parseUri(command.optString(PARAM_INTENT),Intent.URI_INTENT_SCHEME);
                    intent = new WXIntent(intentTemp);
                    intent.setPluginPackage(VelnerixApp.getLocaPackageName());
                }catch (Throwable t){
                    intent = null;
                }
            }
        }
        return intent;
    }

    private static WXIntent parseInternalCommand(String command) {
        WXIntent intent = null;
        if(!StringUtils.isEmpty(command) && command.startsWith(SCHEME_PLAYSDK)) {
            Matcher matcher = PLAYSDK_PATTERN.matcher(command);
            if(matcher.find()) {
                String action = matcher.group(1);
                String sub = matcher.group(2);
                //根据action和sub来判断跳转到哪个页面
                switch (action) {
                    case ACTION_USER:
                        //跳转到个人信息页面
                        intent = new WXIntent(VelnerixApp.getLocaPackageName(), PersonalInfoAty.class);
                        intent.putExtra("UserId",sub);
                        break;

                    case ACTION_GAME:
                        break;

                    case ACTION_VIDEO:
                        break;
                    default:
                        break;
                }
            }
        }
        return intent;
    }
}
