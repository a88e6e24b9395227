/*
 * Holds the application Context and a Handler on its main looper for the whole process.
 * initContext must run first: it creates the singleton, sets the context and creates the shared
 * database manager, and until then getInstance returns null. startService turns a bare intent into
 * an explicit one aimed at a class named by string, and postMain_Runnable runs work on the main
 * thread.
 */
package com.velnerix.lfupload.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.velnerix.db.VelnerixDBHelper;
import com.velnerix.db.VelnerixDBManager;

public class RuntimeManager {

	public static final String TAG = "Runtime";

	private static RuntimeManager sRuntimeManager = null;

	/**
	 * 初始化
	 * <p>
	 * 从该方法获得的引用是“application context”，适用于所有情形。
	 * 
	 * @param appCx
	 */
	public static void initContext(Context appCx) {
		if (sRuntimeManager == null) {
			sRuntimeManager = new RuntimeManager();
		}

		sRuntimeManager.resetContext(appCx);
		// Runs on every initContext call, so a second call creates the shared database manager
		// again.
		VelnerixDBManager.createShared(new VelnerixDBHelper(appCx));
	}

	/**
	 * 重置 Context
	 * 
	 * @param cx
	 *            - 必须为空指针或“application context”
	 */
	public void resetContext(Context cx) {
		// A null or unchanged context keeps the current one; each new context gets a fresh Handler
		// on its main looper.
		if (cx != null && cx != mContext) {
			mContext = cx;

			mMainHandler = new Handler(mContext.getMainLooper());
		}
	}

	/** 指向 Application context */
	protected Context mContext = null;

	/**
	 * 获得引用
	 * 
	 * @return
	 */
	public Context getContext() {
		return mContext;
	}

	protected Handler mMainHandler = null;

	/**
	 * 获得实例
	 * 
	 * @return
	 */
	public static RuntimeManager getInstance() {
		return sRuntimeManager;
	}

	public void postMain_Runnable(Runnable rb) {
		try {
			if (rb != null) {
				// Before any context has been set the handler is null, so the runnable is only
				// logged and never runs; a null runnable is ignored.
				if (mMainHandler == null)
					Log.e(TAG, "Can't post main runnable, mMainHandler is null!!");
				else
					mMainHandler.post(rb);
			}
		} catch (Exception e) {
			Log.e(TAG, "postMain_Runnable", e);
		}
	}

	
	/**
	 * 发布一个服务调用 Intent
	 * 
	 * @param strClassName
	 * @param intentSrc
	 */
	public void startService(String strClassName, Intent intentSrc) {
		try {
			// start service

			Intent intentNew = new Intent(mContext, Class.forName(strClassName));
			if (intentSrc != null) {
				intentNew.setAction(intentSrc.getAction());
				intentNew.putExtras(intentSrc);
			}

			mContext.startService(intentNew);
		} catch (Exception e) {
			Log.e(TAG, "startService", e);
		}
	}

}
