/*
 * Sets up the app process: analytics, crash handling, a network-state service, the image loader
 * and the database, then applies a bundled JSON config to stored preferences and global fields. It
 * keeps static state shared across the app: the application context, a list of activities ordered
 * by their most recent addToTask call, and a counter that callers raise and lower to signal
 * foreground state. Static helpers use that list to finish groups of activities, move the task
 * front or back, force a relogin on the top activity, and restart from the splash screen when no
 * entry point is set. Helpers that read the context return null or do nothing until onCreate has
 * run.
 */
package com.velnerix.application;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.androidex.widget.asyncimage.AsyncImageView;
import com.squareup.leakcanary.RefWatcher;
import com.umeng.analytics.MobclickAgent;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.ConfigBeanResponse;
import com.velnerix.constant.Globals;
import com.velnerix.crash.CrashHandler;
import com.velnerix.db.MolizhenDBManager;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.imageloader.cache.disc.impl.UnlimitedDiskCache;
import com.velnerix.imageloader.cache.disc.naming.Md5FileNameGenerator;
import com.velnerix.imageloader.core.ImageLoader;
import com.velnerix.imageloader.core.ImageLoaderConfiguration;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OkParams;
import com.velnerix.network.OnRequestListener;
import com.velnerix.pojo.SRVideoMatadataConfigs;
import com.velnerix.service.MolizhenNetworkStateService;
import com.velnerix.share.WeChatShareTools;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.LoginAty;
import com.velnerix.ui.SplashScreenAty;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.JSONUtil;
import com.velnerix.util.LogTools;
import com.velnerix.util.PrefrenceUtil;
import com.velnerix.widget.XListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 主程序 <br>
 */
public class VelnerixApp extends Application {
    private static final String TAG = "VelnerixApp";

    /**
     * Set in onCreate and cleared in onTerminate; outside that window getAppContext and
     * getLocaPackageName return null, which is why moveTaskToFront checks it first.
     */
    private static Context sAppContext;
    private static RefWatcher sRefWatcher;

    private static boolean sIsNeedTaskToBack = false;

    // 这里的mLiveActivityNum并不是activity的个数,例如 两个activity切换的时候，会莫名轮流调动firstRun:(2, 1) onResume:(2,
    // 3)，order(2,4)。按道理，每次都要有个onStop,但就是不总会....
    
    // wx app的activity 任务栈
    private static LinkedList<Activity> mActivityStack = new LinkedList<Activity>();
    
    /**
     * Per the comment above, this is not a true activity count but a signal: any value above zero
     * reads as foreground in isAppInForeground.
     */
    private static int mLiveActivityNum = 0;
    
    public static boolean sIsREC = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // 关闭友盟统计中的Activity默认页面统计功能
        MobclickAgent.openActivityDurationTrack( false );
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        CrashHandler.getInstance().init(this);
        
        startMolizhenService();
        
        // Stored before initImageLoader and the database manager receive it, so both get the
        // application context rather than a shorter-lived one.
        sAppContext = getApplicationContext();
        initImageLoader(sAppContext);
        MolizhenDBManager.createShared(sAppContext);
        
        initRefWatcher();
        
        // SplashScreenAty中是否进行预加载
        XListView.sDirectLoading = false;
        // Runs on the calling thread during onCreate, reading a raw resource and writing
        // preferences before onCreate returns.
        loadSDKConfig();
    }
    
    private void initRefWatcher() {
    }

    private void startMolizhenService() {
        // Launched as a started service; calling startService again for a running service delivers
        // another start command instead of creating a second instance.
        Intent networkStateIntent = new Intent(this,MolizhenNetworkStateService.class);
        startService(networkStateIntent);
    }
	
	/**
	 * The loader uses four threads at normal priority, keeps one size per image in memory, names
	 * disk files with an MD5 generator and writes debug logs. ImageLoader must be initialised this
	 * way before any image is requested.
	 */
	public static void initImageLoader(Context context) {
		// ImageLoader配置信息，初始化之后使用，必须初始化。
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
		// 设置线程优先级
				.threadPriority(Thread.NORM_PRIORITY)
				// 内存中同一张图只缓存一种尺寸
				.denyCacheImageMultipleSizesInMemory()
				// 设置图片在文件中的缓存名字格式
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				// 设置线程池大小
				.threadPoolSize(4)
				// 在非正式版的时候需要测试ImageLoader的功能是否正常，或者是否需要调试ImageLoader的缓存功能，这个是后可以设置这个item，然后看运行时log的输出
				.writeDebugLogs()
				// 设置文件缓存的大小，单位是byte
				.diskCacheSize(AsyncImageView.DISKCACHESIZE)
				// 设置文件缓存的路径
				.diskCache(
						new UnlimitedDiskCache(
								AsyncImageView.mImageDir)).build(
						context.getResources());
		ImageLoader.getInstance().init(config);
	}

    public static final Context getAppContext() {
        return sAppContext;
    }

    /**
     * Returns null instead of throwing when the context is not set.
     */
    public static final String getLocaPackageName() {
        return sAppContext == null ? null : sAppContext.getPackageName() ;
    }

    public static final RefWatcher getRefWatcher() {
        return sRefWatcher;
    }

    /**
     * add the specified fragment to RefWatcher for checking memory leaks. <br>
     * 
     * @param fragment
     */
    public static final void addFragment2RefWatcher(Fragment fragment) {
        // Guards against a null watcher, in which case the fragment is not watched.
        if (getRefWatcher() != null) {
            getRefWatcher().watch(fragment);
        }
    }

    /**
     * A null activity is ignored; otherwise its task id is passed to the overload below.
     */
    public static void moveTaskToFront(Activity aty) {
        if (aty != null) {
            moveTaskToFront(aty.getTaskId());
        }
    }

    /**
     * Does nothing when the context is unset, the id is negative, or the device is below
     * Honeycomb, where ActivityManager.moveTaskToFront does not exist. MOVE_TASK_WITH_HOME keeps
     * the home screen behind the task, so Back from it returns home.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void moveTaskToFront(int taskId) {
        if (sAppContext != null && taskId >= 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Object service = sAppContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (service instanceof ActivityManager) {
                    ActivityManager am = (ActivityManager) service;
                    if (am != null) {
                        am.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME);
                    }
                }
            }
        }
    }

    /**
     * Does not move the task itself; it starts the home screen in a new task, which pushes this
     * app's task behind it while leaving its activities alive.
     */
    public static void moveTaskToBack(Activity aty) {
        if (aty != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            aty.startActivity(intent);
        }
    }

    /**
     * Paired with decLiveActivityNum; nothing keeps the value at zero or above, so extra
     * decrements leave it negative and isAppInForeground then reports false.
     */
    public static void addLiveActivityNum() {
        mLiveActivityNum++;
    }

    public static void decLiveActivityNum() {
        mLiveActivityNum--;
    }

    /**
     * Any positive value counts as foreground; zero or negative counts as background.
     */
    public static boolean isAppInForeground() {
        return mLiveActivityNum > 0 ;
    }
    
    /**
     * The last element is the activity most recently passed to addToTask; an empty list gives
     * null.
     */
    public static Activity getTopActivity() {
        if ( mActivityStack.isEmpty() )
            return null ;
        return mActivityStack.getLast() ;
    }
    
    /**
     * Removing first keeps each activity listed once and moves a re-added one to the end. Example:
     * list [A, B], addToTask(A) gives [B, A], so getTopActivity returns A.
     */
    public synchronized static void addToTask( Activity activity ) {
        mActivityStack.remove( activity ) ;
        mActivityStack.add( activity ) ;
    }
    
    /**
     * Removing an activity that is not listed leaves the list unchanged.
     */
    public synchronized static void removeFromTask( Activity activity ) {
        mActivityStack.remove( activity ) ;
    }
    
    /**
     * finish() does not remove entries, so the list shrinks only as removeFromTask is called;
     * every HomeAty instance is kept running.
     */
    public synchronized static void clearTaskExceptMain() {
        Iterator<Activity> iter = mActivityStack.iterator() ;
        while( iter.hasNext() ) {
            Activity activity = iter.next() ;
            if ( !(activity instanceof HomeAty) ) {
                activity.finish() ;
            }
        }
    }
    
    /**
     * Finishes every listed activity, HomeAty included.
     */
    public synchronized static void clearTask() {
        Iterator<Activity> iter = mActivityStack.iterator() ;
        while( iter.hasNext() ) {
            Activity activity = iter.next() ;
            activity.finish() ;
        }
    }
    
    /**
     * Compares by reference, so only that exact instance survives; passing null finishes every
     * listed activity.
     */
    public synchronized static void clearTaskExcept( Activity activity ) {
        Iterator<Activity> iter = mActivityStack.iterator() ;
        while( iter.hasNext() ) {
            Activity act = iter.next() ;
            if ( act != activity ) {
                act.finish() ;
            }
        }
    }

    
    @Override
    public void onTerminate()
    {
        // Android does not call onTerminate on production devices, so this teardown mainly runs in
        // emulated processes. The image loader is destroyed before the context it was built with
        // is cleared.
        super.onTerminate() ;
        ImageLoader.getInstance().destroy() ;
        sAppContext = null ;
        WeChatShareTools.release() ;
        sRefWatcher = null ;
    }
    
    /**
     * Does nothing unless a user is logged in. The user is logged out first, then the top
     * activity, if any, shows a toast and opens LoginAty.
     */
    public static void relogin()
    {
        if(UserCenter.isLogin())
        {
            UserCenter.logout(getAppContext());
            final Activity activity = VelnerixApp.getTopActivity() ;
            if (activity != null) {
                if ( ! activity.isFinishing() ) {
                    // Posted through runOnUiThread so the toast is shown on the main thread
                    // whichever thread calls relogin; it is skipped for a finishing activity, but
                    // LoginAty.start still runs.
                    activity.runOnUiThread( new Runnable() {
    
                        @Override
                        public void run() {
                            CommonUnity.showToast(activity, R.string._login_user_has_logout_by_other) ;
                        }
                    });
                }
                LoginAty.start(activity);
            }
        }
    }    
    
    public static boolean checkPoint(BaseAty aty) {
        // TextUtils.isEmpty treats both null and empty as no entry point.
        boolean hasEntryPoint = !TextUtils.isEmpty(HttpManager.sEntryPoint) ;
        if (!hasEntryPoint) {
            // Finishes every other tracked activity, starts SplashScreenAty through the plugin
            // intent, then finishes aty itself; the false result lets the caller stop its own
            // setup.
            clearTaskExcept(aty) ;
            WXIntent intent = new WXIntent(VelnerixApp.getLocaPackageName(), SplashScreenAty.class);
            aty.startPluginActivity(intent);
            aty.finish() ;
        }
        return hasEntryPoint ;
    }
    
    /**
     * 读取本地 sdk_config 配置并保存
     * */
    private void loadSDKConfig() {
        try {
            // A JSONException from parsing or reading the array is caught below and printed,
            // leaving stored settings as they were.
            String sdkConfigStr = readSdkConfig();
            JSONObject jsonObject = new JSONObject(sdkConfigStr);

            Integer status = JSONUtil.getIntI(jsonObject, "status");

            // A missing status or any non-zero status stops here, before any stored setting
            // changes.
            if (status == null || status != 0) {
                return;
            }

            JSONObject data = JSONUtil.getObjectI(jsonObject, "data");
            if (data != null) {

                Integer verCode = JSONUtil.getIntI(data, "verCode");

                int curVerCode = PrefrenceUtil.get__Setting_ConfigVerCode(this);

                // Stored config is replaced when the bundled version is newer or is -1. Example:
                // stored 3, bundled 5 applies and stores 5; bundled 3 skips; bundled -1 applies
                // but keeps 3 stored.
                if (verCode != null && (verCode > curVerCode || verCode == -1)) {
                    JSONArray matadataConfigs = JSONUtil.getArrayI(data,
                            "matadataConfigs");

                    // All metadata rows are deleted before inserting, so the table ends up holding
                    // only what the array lists; a missing array leaves it empty.
                    SRVideoMatadataConfigs.deleteAll();
                    for (int i = 0; matadataConfigs != null
                            && i < matadataConfigs.length(); i++) {
                        SRVideoMatadataConfigs config = SRVideoMatadataConfigs
                                .parseJson2Bean(matadataConfigs.getJSONObject(i));

                        LogTools.i(
                                TAG,
                                "update metadata sdk_config, parseJson2Bean:"
                                        + config.toString());

                        config.insertOrUpdate();
                    }

                    PrefrenceUtil.put_Setting_LiveMode(this,
                            JSONUtil.getStringI(data, "livemode"));
                    // Falls back to 30 when the key is absent; the key is read twice to get the
                    // value.
                    PrefrenceUtil.put_Setting_LiveReconnectInterval(
                            this,
                            JSONUtil.getIntI(data, "liveReconnectInterval") == null ? 30
                                    : JSONUtil.getIntI(data,
                                            "liveReconnectInterval"));
                    
                    Boolean isSupportRay = JSONUtil.getBooleanI(data, "isSupportRay");
                    // A missing flag is stored as false.
                    PrefrenceUtil.put_Setting_IsSupportRay(this, isSupportRay == null ? false : isSupportRay);

                    // 如果是-1,说明上一次没拿到配置文件，就保存初始的-1,这样下一次进来还可以去远程拿，
                    // 如果拿到了，就保存新的值
                    if (verCode >= 0) {
                        PrefrenceUtil.put_Setting_ConfigVerCode(this, verCode);
                    }
                }
                
                // Unlike the block above, livePubPath and isLive are applied on every successful
                // load regardless of verCode, and overwrite Globals only when present.
                String livePubPath = JSONUtil.getStringI(data, "livePubPath");
                if (livePubPath != null) {
                    Globals.livePubPath = livePubPath;
                    LogTools.i(TAG, "get livePubPath from config: " + livePubPath);
                }
                
                Boolean isLive = JSONUtil.getBooleanI(data, "isLive");
                if (isLive != null) {
                    Globals.isLive = isLive;
                    LogTools.i(TAG, "get isLive from config: " + isLive);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines are joined with no separator, so line breaks are dropped; JSON still parses since
     * newlines outside strings are only whitespace. Any exception while opening or reading resets
     * the result and is logged.
     */
    private String readSdkConfig() {
        String strConf = "";
        BufferedReader bufReader = null;
        try {
            Resources res = getResources();
            bufReader = new BufferedReader(
                    new InputStreamReader(res.openRawResource(R.raw.sdk_config)));
            String line = "";
            while ((line = bufReader.readLine()) != null) {
                strConf += line;
            }
            LogTools.i(TAG, "sdk_config loaded from PlaySDK res/raw");
        } catch (Exception e) {
            strConf = "";
            LogTools.e(TAG, "readSdkConfig", e);
        } finally {
            // Closed in finally so the resource stream is released even when reading fails; a
            // close error is only logged.
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (Exception e) {
                    LogTools.e(TAG, "readSdkConfig close", e);
                }
            }
        }

        return strConf;
    }

    /**
     * Sends device and version details to the config service and applies the response with the
     * same version rule as loadSDKConfig, but from ConfigBeanResponse fields, without defaults for
     * missing values, and without livePubPath or isLive.
     */
    private void loadRemoteSDKConfig()
    {
        int curVersion = AndroidUtils.getVersionCode(this);
        LogTools.i(TAG, "loadRemoteSDKConfig: curVerson = " + curVersion);

        OkParams okParams = new OkParams();
        okParams.put("sdk", "" + curVersion);
        okParams.put("platform", "android");
        okParams.put("model", Build.MODEL);
        okParams.put("game_id", "");
        okParams.put("device_id", AndroidUtils.getDeviceId(this));
        // Sends "0" as the user id when no user is logged in.
        okParams.put("user_id", UserCenter.user() != null ? UserCenter.user().user_id : "0");
        
        HttpManager.loadData("get", "http://upgrade.config-service.example/update/config", okParams, new OnRequestListener() {
            @Override
            public void loadDataSuccess(Object o) {
                // The cast matches the response class passed as the last argument to loadData.
                ConfigBeanResponse cbr = (ConfigBeanResponse)o;
                if (cbr.isSuccess()) {
                    int curVerCode = PrefrenceUtil.get__Setting_ConfigVerCode(getAppContext());
                    LogTools.i(TAG, "curVerCode:" + curVerCode + ";verCode:" + cbr.data.verCode);
                    if (cbr.data.verCode > curVerCode || cbr.data.verCode == -1) {
                        SRVideoMatadataConfigs.deleteAll();
                        for (SRVideoMatadataConfigs bean : cbr.data.matadataConfigs) {
                            bean.insertOrUpdate();
                        }
                        
                        PrefrenceUtil.put_Setting_LiveMode(getAppContext(), cbr.data.livemode);
                        PrefrenceUtil.put_Setting_LiveReconnectInterval(getAppContext(), cbr.data.liveReconnectInterval);
                        PrefrenceUtil.put_Setting_IsSupportRay(getAppContext(), cbr.data.isSupportRay);

                        if (cbr.data.verCode >= 0) {
                            PrefrenceUtil.put_Setting_ConfigVerCode(getAppContext(), cbr.data.verCode);
                        }
                    }
                }
            }

            @Override
            public void loadDataError(Throwable arg0) {
                // Failures are only logged; stored config is left unchanged.
                LogTools.i(TAG, "loadRmoteConfig error");
            }
        }, ConfigBeanResponse.class);
    }

}
