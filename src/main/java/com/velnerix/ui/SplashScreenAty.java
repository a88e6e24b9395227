/*
 * Shows the splash animation and moves on to the guide or home screen only after three separate
 * events have each called pass(): a 2.5 s timer, a successful entry-point request, and the storage
 * permission check either passing at once or getting its result. The entry-point request runs on a
 * new RxJava thread and is retried after 200 ms each time it fails, up to five attempts, before
 * the screen gives up with a toast. All delayed work goes through one Handler, and passTimes is
 * the shared countdown that decides when initData() runs.
 */
package com.velnerix.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.velnerix.application.VelnerixApp;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.network.OnRequestListener;
import com.velnerix.nfhuangfeng.Sm.cgzrsHandler;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.ui.guide.GuideActivity;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.PermissionUtils;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;

public class SplashScreenAty extends BaseAty {
	protected static final String TAG = SplashScreenAty.class.getSimpleName();
	private AnimationDrawable animation;// 图片播放动画
	/**
	 * Counts down once per pass() call, and the third call reaches 0 and navigates. Any extra call
	 * pushes it below 0, and because the check is == 0, navigation never runs twice.
	 */
	public int passTimes = 3;//需经过几次动画

	protected boolean checkPoint(BaseAty aty) {
		return true;
	}
	
	/**
	 * Created along with the activity, so it posts to the looper of the thread that constructs it.
	 * Both the start timer and the entry-point retries use it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler();
	private int errorCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        //初始化入口点信息
        initEntryPoint();
		setContentView(R.layout.splashscreen);
		//2.5秒后 自动启动
		toPass(2500);

		// If storage access is already held, this counts as one pass at once. Otherwise
		// onRequestPermissionsResult supplies that pass later.
		if (PermissionUtils.checkAndRequestStoragePermission(that)) {
			pass();
		}
	}

    private void initEntryPoint() {
        final OnRequestListener<EmptyResponse> onRequestListener = new OnRequestListener<EmptyResponse>() {
			@Override
			public void loadDataSuccess(EmptyResponse response) {
				// A null body is treated as a network error and counts toward the retry limit,
				// while a server reply that is not a success closes the screen at once.
				if (response != null) {
					if (response.isSuccess()) {
						pass();
						UserCenter.startup(that);
					} else {
						dealError(response.errmsg);
					}
				} else {
					loadDataError(null);
				}
			}

			@Override
			public void loadDataError(Throwable t) {
				// errorCount is an activity field, so it keeps its value across the fresh listener
				// that each retry builds. Errors 1 to 4 schedule another attempt after 200 ms, and
				// the fifth closes the screen.
				errorCount++;
				if (errorCount < 5) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							initEntryPoint();
						}
					}, 200);
				} else {
					dealError(null);
				}
			}

			private void dealError(String msg) {
				// Falls back to the generic init-failure text when the server sent no message.
				if (TextUtils.isEmpty(msg)) {
					msg = getString(R.string._init_fail);
				}
				showToast(msg);
				finish();
			}
		};
        Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpManager.entryPoint(onRequestListener);
                return null;
            }
        }).subscribeOn(Schedulers.newThread()).subscribe();
	}

	private void toPass(int delayed) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pass();
			}
		}, delayed);
	}

	private void pass() {
		passTimes--;
		Log.e("pass:", "passTimes->" + passTimes);
		if (passTimes == 0) {
			initData();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PermissionUtils.PERMISSION_STORAGE_CODE:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					CommonUnity.showToast(that, com.velnerix.net.R.string._permission_sdcard_granted);
				}
				// Called whether or not the permission was granted, so a denial still lets the
				// splash go on.
				pass();
				break;
			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (animation == null) {
			ImageView iv_icon = (ImageView) findViewById(R.id.iv_icon);
			animation = (AnimationDrawable) iv_icon.getDrawable();
		}
		if (!animation.isRunning()) {
			animation.start();
		}
	}

	@Override
	protected boolean hasFragment() {
		return false;
	}

	private void initData() {
		if (AndroidUtils.isFirstUse(that) > 0){
			//第一次运行本程序
			AndroidUtils.setAPPUsed(that);
			WXIntent intentGuide = new WXIntent(VelnerixApp.getLocaPackageName(), GuideActivity.class);
			startPluginActivity(intentGuide);
		}else{
			WXIntent intent = new WXIntent(getPackageName(), HomeAty.class);
			startPluginActivity(intent);
		}
		finish();
	}

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        cgzrsHandler.a(newBase);
    }
	@Override
	public void onBackPressed() {
        cgzrsHandler.d(this,2);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
	}
}
