/*
 * Fetches, loads and starts two plugin APKs kept in a playsdk directory on external storage. When
 * a file is already there, the public entry points only start a background ApkDownloadTask
 * carrying the installed versionCode. When it is missing, they download it, or for the APK first
 * copy it from assets. The handler reads msg.what as the outcome and msg.arg1 as which file. On
 * any outcome it calls the private loader with isNeedUpdate false, which loads the file through
 * PluginManager. The SDK is then initialised reflectively, and the APK's activity is started.
 * Credentials stored by initMagicSDK are read later by that loader, so they must be set before the
 * download finishes.
 */
package com.velnerix.dynamicload.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.velnerix.utils.ApkDownloadTask;
import com.velnerix.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public class MagicsdkManager {

    /**
     * The file names below are resolved against mApkPath, which ends in a slash, so plain
     * concatenation gives the full path.
     */
    private static String TAG = "MagicsdkManager";
    public static final String MAGIC_SDK_NAME = "magic_sdk.apk";
    public static final String MAGIC_APK_NAME = "molizhen_1.1.1.apk";
    public static final String MAGIC_SDK_CORE_NAME = "magic_sdk_core.apk";

    /**
     * The code appends a versionCode to each URL, or 0 when no local file or no readable package
     * info exists.
     */
    public static final String DOWNLOAD_MAGIC_SDK_URL = "https://...?version=";
    public static final String DOWNLOAD_MAGIC_APK_URL = "https://...?version=";
    public static final String DOWNLOAD_MAGIC_SDK_CORE_URL = "https://...?version=";

    private static MagicsdkManager mInstance = null;

    private  PluginManager mPluginManager;
    private Context mContext;
    private String mApkPath;

    private String mAppKey;
    private String mSecret;
    private String mshareWechatAppID;
    private String mshareQQAppID;

    /**
     * File-type codes travel in Message.arg1.
     */
    public static final int DOWNLOAD_MAGIC_SDK = 1;
    public static final int DOWNLOAD_MAGIC_APK = 2;
    public static final int DOWNLOAD_MAGIC_SDK_CORE = 3;

    /**
     * Outcome codes travel in Message.what, so sharing the values 1 to 3 with the file-type codes
     * causes no clash.
     */
    public static final int DOWNLOAD_SUCCESS = 1;
    public static final int DOWNLOAD_FAILED = 2;
    public static final int DOWNLOAD_CANCEL = 3;

    private MiguInterface mMiguInterface;


    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this manager, so
     * getInstance must first run on a thread with a Looper, such as the main thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Success, failure and cancel all end in a load attempt, which simply uses whatever
            // file is on disk. If nothing was ever saved, the loaders return early or copy from
            // assets.
            if(msg.what == DOWNLOAD_SUCCESS){
                switch (msg.arg1 ) {
                    case DOWNLOAD_MAGIC_SDK:
                        initMagicSDKRec(null, false);
                        break;
                    case DOWNLOAD_MAGIC_APK:
                        initMagicAPKLauncher(null, false);
                        break;
                }

            }else if(msg.what == DOWNLOAD_FAILED){
                switch (msg.arg1 ) {
                    case DOWNLOAD_MAGIC_SDK:
                        Log.e(TAG,"DOWNLOAD_FAILED");
                        initMagicSDKRec(null, false);
                        break;
                    case DOWNLOAD_MAGIC_APK:
                        initMagicAPKLauncher(null, false);
                        break;
                }

            }else if(msg.what == DOWNLOAD_CANCEL){
                switch (msg.arg1 ) {
                    case DOWNLOAD_MAGIC_SDK:
                        initMagicSDKRec(null, false);
                        break;
                    case DOWNLOAD_MAGIC_APK:
                        initMagicAPKLauncher(null, false);
                        break;
                }

            }
        }
    };

    /**
     * Double-checked creation: only the first caller's context is kept, and later contexts are
     * ignored.
     */
    public static MagicsdkManager getInstance(Context context) {

        if (null == mInstance) {
            synchronized (MagicsdkManager.class) {
                if (null == mInstance) {
                    mInstance = new MagicsdkManager(context);
                }
            }
        }

        return mInstance;

    }

    private MagicsdkManager(Context context){
        mContext = context;
        // Every plugin file lives under this fixed directory, regardless of the context passed in.
        mApkPath = Environment.getExternalStorageDirectory().getPath()+"/playsdk/";
    }

    /**
     * Stores the credentials for the later reflective init, then either fetches the SDK or checks
     * it for an update.
     */
    public void initMagicSDK(String appKey,String secret,String shareWechatAppID,String shareQQAppID){
        mAppKey = appKey;
        mSecret = secret;
        mshareWechatAppID = shareWechatAppID;
        mshareQQAppID = shareQQAppID;

        File plugin = new File(mApkPath + MAGIC_SDK_NAME);
        if (!plugin.exists()) {
            // There is no local copy, so version 0 is sent, and loading happens only when the
            // handler reports back.
            new Thread(new ApkDownloadTask(MAGIC_SDK_NAME, mApkPath,DOWNLOAD_MAGIC_SDK_URL + 0,DOWNLOAD_MAGIC_SDK,handler)).start();

        }else{
            initMagicSDKRec(plugin,true);
        }
    }

    /**
     * With isNeedUpdate true, this only starts an update download and loads nothing. With false,
     * it loads the APK and calls its static setup methods.
     */
    private void initMagicSDKRec(File plugin,boolean isNeedUpdate){

        if (plugin == null) {
            plugin = new File(mApkPath + MAGIC_SDK_NAME);
        }

        // Reached after a failed download with no earlier copy, so there is nothing to load.
        if (!plugin.exists()) {
            return;
        }

        PluginItem pluginItem = new PluginItem();
        pluginItem.pluginPath = plugin.getAbsolutePath();
        pluginItem.packageInfo = Utils.getPackageInfo(mContext, pluginItem.pluginPath);

        if (isNeedUpdate) {
            // For example, an installed versionCode of 5 appends 5 to the URL. The handler's
            // callback then loads whatever file is present afterwards.
            new Thread(new ApkDownloadTask(MAGIC_SDK_NAME,mApkPath ,DOWNLOAD_MAGIC_SDK_URL + (pluginItem.packageInfo == null ? 0 : pluginItem.packageInfo.versionCode),DOWNLOAD_MAGIC_SDK,handler)).start();
        }else{
            mPluginManager = PluginManager.getInstance(mContext);
            PluginPackage apk = mPluginManager.loadApk(pluginItem.pluginPath);
            try {
                // Static entry points of the plugin, called through its own class loader
                Class cls = Class.forName("com.velnerix.magicsdk.MagicRec", true, apk.classLoader);

                Class[] argTypes = new Class[]{
                        Activity.class,
                        String.class,
                        String.class,
                        boolean.class
                };
                Method method = cls.getMethod("init",argTypes);
                // The target methods are static, so the receiver argument is ignored. This branch
                // runs only when isNeedUpdate is false, so the last argument is always true here.
                // mContext must be an Activity, or the cast throws and is logged below.
                method.invoke(cls,(Activity) mContext,mAppKey,mSecret,!isNeedUpdate);

                // The share IDs are set only after init returns, in this order. An exception at
                // any step skips all later calls.
                argTypes = new Class[]{String.class };
                method = cls.getMethod("setShareWechatAppID",argTypes);
                method.invoke(cls,mshareWechatAppID);

                argTypes = new Class[]{String.class };
                method = cls.getMethod("setShareQQAppID",argTypes);
                method.invoke(cls,mshareQQAppID);

            } catch (Exception e) {
                Log.e(TAG,"invoke e:"+e.toString());
            }
        }
    }


    /**
     * Prefers the copy bundled in assets, which is launched straight away without an update check.
     * It falls back to a download only when that copy fails.
     */
    public void initMagicAPK(){

        File plugin = new File(mApkPath + MAGIC_APK_NAME);
        if (!plugin.exists()) {

            boolean isCpSuc = cpAssetsFileToSDCard(mContext,MAGIC_APK_NAME,mApkPath,MAGIC_APK_NAME);
            if(isCpSuc){
                initMagicAPKLauncher(plugin,false);
            }else{
                new Thread(new ApkDownloadTask(MAGIC_APK_NAME,mApkPath ,DOWNLOAD_MAGIC_APK_URL + 0,DOWNLOAD_MAGIC_APK,handler)).start();
            }

        }else{
            initMagicAPKLauncher(plugin,true);
        }

    }

    private void initMagicAPKLauncher(File plugin,boolean isNeedUpdate){

        if (plugin == null) {
            plugin = new File(mApkPath + MAGIC_APK_NAME);
        }

        // The copy writes to the same path as plugin, so the existing File object still points at
        // the new file.
        if (!plugin.exists()) {
            boolean isCpSuc = cpAssetsFileToSDCard(mContext,MAGIC_APK_NAME,mApkPath,MAGIC_APK_NAME);
            if (!isCpSuc){
                return;
            }
        }

        PluginItem pluginItem = new PluginItem();
        pluginItem.pluginPath = plugin.getAbsolutePath();
        pluginItem.packageInfo = Utils.getPackageInfo(mContext, pluginItem.pluginPath);

        if (isNeedUpdate) {
            new Thread(new ApkDownloadTask(MAGIC_APK_NAME,mApkPath ,DOWNLOAD_MAGIC_APK_URL + (pluginItem.packageInfo == null ? 0 : pluginItem.packageInfo.versionCode),DOWNLOAD_MAGIC_APK,handler)).start();
        }else{

            // Without parsed package info there is no package name to address the activity or
            // service.
            if (pluginItem.packageInfo == null) {
                return;
            }
            // The first declared activity is used as the entry point. If none is listed, no
            // activity is started.
            if (pluginItem.packageInfo.activities != null && pluginItem.packageInfo.activities.length > 0) {
                pluginItem.launcherActivityName = pluginItem.packageInfo.activities[0].name;
            }

            mPluginManager = PluginManager.getInstance(mContext);
            mPluginManager.loadApk(pluginItem.pluginPath);

            if (!TextUtils.isEmpty(pluginItem.launcherActivityName)) {
                WXIntent intent = new WXIntent(pluginItem.packageInfo.packageName, pluginItem.launcherActivityName);
                mPluginManager.startPluginActivity(mContext, intent);
            }
            if (pluginItem.launcherServiceName != null) {
                WXIntent intent = new WXIntent(pluginItem.packageInfo.packageName, pluginItem.launcherServiceName);
                mPluginManager.startPluginService(mContext, intent);
            }
        }

    }

    /**
     * Opens a fixed activity of the bundled APK for one user, without any update check. It uses
     * the caller's context for parsing and starting, but mContext for the asset copy.
     */
    public void openUserPage(Context context,String rcId){
        File plugin = new File(mApkPath + MAGIC_APK_NAME);
        if (!plugin.exists()) {
            boolean isCpSuc = cpAssetsFileToSDCard(mContext,MAGIC_APK_NAME,mApkPath,MAGIC_APK_NAME);
            if (!isCpSuc){
                return;
            }
        }

        PluginItem pluginItem = new PluginItem();
        pluginItem.pluginPath = plugin.getAbsolutePath();
        pluginItem.packageInfo = Utils.getPackageInfo(context, pluginItem.pluginPath);
        if (pluginItem.packageInfo == null) {
            return;
        }
        pluginItem.launcherActivityName = "com.molizhen.ui.PersonalHomepageAty";

        mPluginManager = PluginManager.getInstance(context);
        mPluginManager.loadApk(pluginItem.pluginPath);

        WXIntent intent = new WXIntent(pluginItem.packageInfo.packageName, pluginItem.launcherActivityName);
        // The target activity reads the user id under the extra key "UserId".
        intent.putExtra("UserId",rcId);
        mPluginManager.startPluginActivity(context, intent);
    }

    public void initMagicSDKCore(){
    }

    /**
     * Class.forName here resolves through this class's own loader, not a plugin's. It returns null
     * when the class cannot be found, so callers must check for null.
     */
    public Class<?> getClassByNameFromHost(String className){
        Class<?> cls = null;
        try {
            cls = Class.forName(className);
        }catch (Exception e){
            Log.e(TAG,"getClassByNameFromHost e:"+e.toString());
        }
        return cls;
    }

    /**
     * Returns true only when the whole asset has been written. Any existing target is deleted
     * first, so a stale file never survives a failed copy.
     */
    private boolean cpAssetsFileToSDCard(Context context,String assetsFileName,String targetFileDir,String targetFileName){
        boolean ret = false;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            File apkFileDir = new File(targetFileDir);
            if (!apkFileDir.exists()) {
                apkFileDir.mkdirs();
            }

            File apkFile = new File(targetFileDir+targetFileName);
            if (apkFile.exists()) {
                apkFile.delete();
            }

            AssetManager am = context.getAssets();
            is = am.open(assetsFileName);

            fos = new FileOutputStream(apkFile);
            int read;
            byte [] buf = new byte[1024];
            // InputStream.read returns -1 at end of stream, which ends the loop. The buffer is
            // non-empty, so a return of 0 does not occur.
            while((read=is.read(buf))>0){
                fos.write(buf,0,read);
            }
            fos.close();
            is.close();

            ret = true;
        }catch (Exception e){
            Log.e(TAG,"cpAssetsFileToSDCard: "+e.toString());
            // Removes a partly written file, so later exists() checks do not treat a truncated APK
            // as valid.
            new File(targetFileDir+targetFileName).delete();
        }finally {
            // Closing again after the successful path is harmless, and it covers the case where an
            // exception skipped the earlier closes.
            try {
                if (fos != null) {
                    fos.close();
                }
            }catch (Exception e){
                Log.e(TAG,"cpAssetsFileToSDCard close: "+e.toString());
            }
            try {
                if (is != null) {
                    is.close();
                }
            }catch (Exception e){
                Log.e(TAG,"cpAssetsFileToSDCard close: "+e.toString());
            }
        }

        return ret;
    }

    public MiguInterface getMiguInterface() {
        return mMiguInterface;
    }

    public void setMiguInterface(MiguInterface miguInterface) {
        this.mMiguInterface = miguInterface;
    }

    /**
     * Per-call holder for the path, parsed package info and entry names used to start one plugin.
     */
    public static class PluginItem {
        public String pluginPath;
        public String launcherActivityName;
        public String launcherServiceName;
        public PackageInfo packageInfo;
    }
}
