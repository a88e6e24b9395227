/*
 * Settings screen with about, contact, cache size and clearing, version check, video quality,
 * Wi-Fi autoplay and push switches, and logout or login. initView finds the cells and wires
 * clicks; initData fills them from stored preferences. Each switch click reads the preference,
 * writes the opposite and mirrors it in the button's selected state, so the preference stays the
 * source of truth. Cache size is measured off the main thread on every onResume, and clearing runs
 * on an io thread with the result posted back to the main thread.
 */
package com.velnerix.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidex.widget.asyncimage.AsyncImageView;
import com.velnerix.base.MolizhenUpdateHelper;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.VersionUpdateResponse;
import com.velnerix.dynamicload.internal.WXIntent;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.AboutUsAty;
import com.velnerix.ui.ContactUsAty;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.LoginAty;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.ui.base.BaseTitleFragment;
import com.velnerix.util.AndroidUtils;
import com.velnerix.util.CommonUnity;
import com.velnerix.util.OnSelectedDialogBtnListener;
import com.velnerix.util.PrefrenceUtil;
import com.velnerix.widget.TableCell;
import com.velnerix.widget.dialog.ConfirmDialog;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class  MoreFragment extends BaseTitleFragment {

	private TableCell tc_about_us;
	private TableCell tc_contact_us;
	private TableCell tc_clear_cache;
	private TableCell tc_check_new_version;
	private Activity mContext;
	private TableCell tc_push;
	private TableCell tc_switch_autoplay;
	private TableCell tc_quality;
	private TableCell tc_logout;

	@Override
	protected View onCreateFragmentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		mContext = getActivity();
		
		return inflater.inflate(R.layout.fg_more, container, false);
	}
	
	public void clearLayout$Click() {
		ConfirmDialog confirmDialog = new ConfirmDialog();
		confirmDialog
				.setMessage(getActivity().getString(
						R.string._more_clear_cache_dialog_msg))
				.setNegativeButton(getActivity().getString(R.string._text_cancel),
						null)
				.setPositiveButton(getActivity().getString(R.string._text_ok),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								deleteCache();
							}
						});
		// The host must be a FragmentActivity for this cast to reach the support fragment manager;
		// the dialog is added under the tag confirm.
		confirmDialog.show(((FragmentActivity)activity).getSupportFragmentManager(),
				"confirm");
	}
	
	public void logout$Click(){
		ConfirmDialog confirmDialog = new ConfirmDialog();
		// The button roles are the reverse of the cache dialog: the positive button carries the
		// cancel label and does nothing, while the negative one carries OK and runs logout.
		confirmDialog
				.setMessage(getActivity().getString(
						R.string._more_logout_dialog_msg))
				.setPositiveButton(getActivity().getString(R.string._text_cancel),
						null)
				.setNegativeButton(getActivity().getString(R.string._text_ok),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								logout();
							}
						});
		confirmDialog.show(((FragmentActivity)activity).getSupportFragmentManager(),
				"logout");
	}

	@Override
	public void initView() {
		super.initView();
		tc_about_us = (TableCell) findViewById(R.id.tc_about_us);
		tc_contact_us = (TableCell) findViewById(R.id.tc_contact_up);
		tc_clear_cache = (TableCell) findViewById(R.id.tc_clear_cache);
		tc_check_new_version = (TableCell) findViewById(R.id.tc_check_new_version);
		tc_push = (TableCell) findViewById(R.id.tc_push);
		tc_switch_autoplay = (TableCell) findViewById(R.id.tc_switch_autoplay);
		tc_quality = (TableCell) findViewById(R.id.tc_quality);
		tc_logout = (TableCell) findViewById(R.id.tc_logout);

		// The accessory image button acts as the toggle; the setSelected calls below choose which
		// state of this selector drawable is drawn.
		tc_switch_autoplay.getIbAccessory().setImageResource(
				R.drawable.bt_more_switch_selector);
		tc_switch_autoplay.getIbAccessory().setVisibility(View.VISIBLE);
		
		tc_push.getIbAccessory().setImageResource(
				R.drawable.bt_more_switch_selector);
		tc_push.getIbAccessory().setVisibility(View.VISIBLE);
		
		setOnClickListener();
	}
	
	@Override
	public void initData() {
		// Nothing loads here, so the loading view from the base class is hidden at once.
		hideLoadingView();
		getNavigationBar().setVisibility(View.GONE);
		tc_check_new_version.setValue( getCurVersionInfo() );
		
		// Brings both toggles in line with stored preferences each time initData runs.
		if (PrefrenceUtil.getAutoPlayInWifi(getActivity()) == true) {
			tc_switch_autoplay.getIbAccessory().setSelected(true);
		} else {
			tc_switch_autoplay.getIbAccessory().setSelected(false);
		}
		
		if (PrefrenceUtil.getPushable(getActivity()) == true) {
			tc_push.getIbAccessory().setSelected(true);
		} else {
			tc_push.getIbAccessory().setSelected(false);
		}
		
		// Low is the default; any stored value other than 0 shows mid, though the quality dialog
		// only ever writes 0 or 1.
		tc_quality.setValue(getString(R.string._text_quality_low));
		if(PrefrenceUtil.get__Setting_Quality(getActivity())!=0){
			tc_quality.setValue(getString(R.string._text_quality_mid));
		}

		// With no session the logout cell becomes a login entry; its click then skips the confirm
		// dialog and goes straight to logout, which opens the login screen.
		if(!UserCenter.isLogin()){
			tc_logout.setLabel(getString(R.string._login_to_login_short));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		initCacheSize();
	}
	
	private void setOnClickListener(){
		tc_about_us.setOnClickListener(this);
		tc_contact_us.setOnClickListener(this);
		tc_check_new_version.setOnClickListener(this);
		tc_clear_cache.setOnClickListener(this);
		tc_quality.setOnClickListener(this);
		// Listeners sit on the accessory buttons themselves; e.g. with autoplay stored as true, a
		// tap writes false and deselects the button.
		tc_switch_autoplay.getIbAccessory().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (PrefrenceUtil.getAutoPlayInWifi(getActivity()) == true) {
							PrefrenceUtil.putAutoPlayInWifi(getActivity(), false);
							tc_switch_autoplay.getIbAccessory().setSelected(false);
						} else {
							PrefrenceUtil.putAutoPlayInWifi(getActivity(), true);
							tc_switch_autoplay.getIbAccessory().setSelected(true);
						}
					}
				});
		
		tc_push.getIbAccessory().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (PrefrenceUtil.getPushable(getActivity()) == true) {
							PrefrenceUtil.putPushable(getActivity(), false);
							tc_push.getIbAccessory().setSelected(false);
						} else {
							PrefrenceUtil.putPushable(getActivity(), true);
							tc_push.getIbAccessory().setSelected(true);
						}
					}
				});
		
		tc_logout.setOnClickListener(this);
	}
	
	// 获取版本号信息
	private String getCurVersionInfo() {
		// Shows the installed app's version name as the value of the version cell.
		return AndroidUtils.getVersionName(getContext());
	}

	@Override
	public void onClick(View v) {
		
		// Only the about and contact cases set wxIntent, so the launch at the end runs for those
		// two alone.
		WXIntent wxIntent = null;
		
		switch (v.getId()) {
		case R.id.tc_push:
			//推送
			if (PrefrenceUtil.getPushable(getActivity()) == true) {
				PrefrenceUtil.putPushable(getActivity(), false);
				tc_push.getIbAccessory().setSelected(false);
			} else {
				PrefrenceUtil.putPushable(getActivity(), true);
				tc_push.getIbAccessory().setSelected(true);
			}
			
			break;
			
		case R.id.tc_switch_autoplay:
			//wifi自动播放
			if (PrefrenceUtil.getAutoPlayInWifi(getActivity()) == true) {
				PrefrenceUtil.putAutoPlayInWifi(getActivity(), false);
				tc_switch_autoplay.getIbAccessory().setSelected(false);
			} else {
				PrefrenceUtil.putAutoPlayInWifi(getActivity(), true);
				tc_switch_autoplay.getIbAccessory().setSelected(true);
			}
			
			break;
			
		case R.id.tc_quality:
			// The first button writes 0 (low), the second 1 (mid); the third, cancel, changes
			// nothing.
			CommonUnity.showDialog(getActivity(),
					getResources().getString(R.string._text_quality_low),
					getResources().getString(R.string._text_quality_mid),
					getResources().getString(R.string._text_cancel),
					new OnSelectedDialogBtnListener() {

						@Override
						public void onSelectedDialogBtnNo3() {
						}
						
						@Override
						public void onSelectedDialogBtnNo1() {
							PrefrenceUtil.put_Setting_Quality(getActivity(), 0);
							tc_quality.setValue(getString(R.string._text_quality_low));
						}
						
						@Override
						public void onSelectedDialogBtnNo2() {
							PrefrenceUtil.put_Setting_Quality(getActivity(), 1);
							tc_quality.setValue(getString(R.string._text_quality_mid));
						}
					});

			break;
			
		case R.id.tc_clear_cache:
			clearLayout$Click();
			// Returns instead of breaking, but wxIntent is still null here, so skipping the launch
			// check has the same effect.
			return;
			
		case R.id.tc_check_new_version:
			update$Click();
			break;
			
		case R.id.tc_about_us:
			wxIntent = new WXIntent(HomeAty.PACKAGE_NAME, AboutUsAty.class);
			break;
			
		case R.id.tc_contact_up:
			wxIntent = new WXIntent(HomeAty.PACKAGE_NAME, ContactUsAty.class);
			break;
			
		case R.id.tc_logout:
			// A logged-in user confirms first; otherwise logout runs straight away and just opens
			// the login screen and closes this activity.
			if(UserCenter.isLogin()){
				logout$Click();
			} else {
				logout();
			}
			break;

		default:
			break;
		}
		
		if(wxIntent != null){
			((BaseAty)getActivity()).startPluginActivity(wxIntent);
		}
	}

	void update$Click() {
		MolizhenUpdateHelper.instance().update(
				new MolizhenUpdateHelper.CheckUpdateListener() {

					@Override
					public void checkUpdateSuccess(boolean hasUpdate,
							VersionUpdateResponse response) {
						// When an update exists the helper is left to handle it; both "no update"
						// and a failed check show the same up-to-date toast, skipped if the host
						// activity is gone or finishing.
						if (!hasUpdate) {
							if(getActivity() != null && !getActivity().isFinishing()){
								showToast(R.string._more_newest);
							}
						}
					}

					@Override
					public void checkUpdateFailed() {
						if(getActivity() != null && !getActivity().isFinishing()){
							showToast(R.string._more_newest);
						}
					}

				}, getActivity());
	}
	
	private void logout(){
		
		// Uses the activity captured in onCreateFragmentView; LoginAty is then started and the
		// current activity finished.
		UserCenter.logout(mContext);
		
		LoginAty.start(getActivity());
		getActivity().finish();
	}

	private void deleteCache() {
		setLoadingView();
		// subscribeOn puts the callable on an io thread and observeOn delivers its result on the
		// main thread; their order in the chain doesn't change that.
		Observable.fromCallable(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				AsyncImageView.clearCache();
				// Clears the image view cache first, then deletes the app cache directory
				// recursively, both off the main thread.
				AndroidUtils.recursionDeleteFile(getActivity().getCacheDir());
				
				return null;
			}
		}).observeOn(AndroidSchedulers.mainThread())
		  .subscribeOn(Schedulers.io())
		  .subscribe(new Action1<Void>() {
			
			@Override
			public void call(Void aVoid) {
				hideLoadingView();
				CommonUnity.showToast(getActivity(), R.string._more_clear_cache_successed);
				
				// An empty value stands for the cleared size until the next onResume measures
				// again.
				tc_clear_cache.setValue("");
			}
		}, new Action1<Throwable>() {

			@Override
			public void call(Throwable throwable) {
				// On failure only the loading view is hidden; no toast, and the shown size stays.
				throwable.printStackTrace();
				hideLoadingView();
			}
		});
	}

	private void initCacheSize() {
		try {
			
			Observable.fromCallable(new Callable<String>() {

				@Override
				public String call() throws Exception {
					// Measures only the image directory of AsyncImageView, not the whole cache
					// directory that deleteCache clears; any error gives null, which the
					// subscriber ignores so the old value stays.
					String imageCacheSize = null;
					
					try{
						imageCacheSize = AndroidUtils.formatFileSize(AndroidUtils.getFileSize(AsyncImageView.mImageDir));
					}catch (Exception e) {
						e.printStackTrace();
						imageCacheSize = null;
					}
					
					return imageCacheSize;
				}
			}).observeOn(AndroidSchedulers.mainThread())
			  .subscribeOn(Schedulers.newThread())
			  .subscribe(new Action1<String>() {

				@Override
				public void call(String result) {
					if(result != null){
						tc_clear_cache.setValue(result);
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

}
