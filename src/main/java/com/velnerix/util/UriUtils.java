/*
 * Sends a URL string to another app: wtai call links open the dialer, sms and smsto links open a
 * messaging app with number and body parsed from the URL, mailto links open a mail app, and other
 * non-HTTP URLs are parsed as Android intent URIs and launched. handleSpecialScheme picks the
 * branch by prefix and returns whether the URL was handled. Dialer, SMS and mail launches go
 * through startActivity, which turns launch failures into the checked ActivityNotStartedException,
 * as the Activity path of startActivityFromUrl also does.
 */
package com.velnerix.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URISyntaxException;
import java.net.URLDecoder;

/**
 * Utility methods for Uri
 */
public class UriUtils {

    private static final String TAG = "UriUtils";

    private UriUtils() {
    }

	/**
	 * 描述 内嵌Web处理特殊功能的Activity跳转<br>
	 * 可处理:<br>
     * a. 协议 wtai://<br>
     * b. short message<br>
     * c. mail<br>
     * d. 程序内部协议<br>
	 */
	public static boolean handleSpecialScheme(Context context, String url) throws ActivityNotStartedException {

	    //a. 协议 wtai://
	    final String tel_wtai = "wtai://wp/wc;";
	    // A null url throws a NullPointerException here; any wtai URL ends in this branch, so a
	    // wtai link that is not a call returns false without trying the later branches.
	    if (url.startsWith("wtai://")) {

	        int tel_wtai_len = tel_wtai.length();
	        if (url.startsWith(tel_wtai) && url.length() > tel_wtai_len) {
	            //call tel number
	            String num = url.substring(tel_wtai_len);
	            startDialer(context, num);
	            return true;
	        }
	        return false;
	    }
	    //b. short message
	    if (url.startsWith("sms:") || url.startsWith("smsto:")) {
	        // Prefix checks are case-sensitive, so "SMS:" falls through to the intent-URI branch.
	        UriUtils.sendSms(context, url);
	        return true;
	    }
	    //c. mail
	    if (url.startsWith("mailto:")) {
	        UriUtils.sendMail(context, url);
	        return true;
	    }

	    //d.程序内部协议
	    if (startActivityFromUrl(context, url))
	        return true;

	    return false;
	}

	/**
	 * 描述 使用默认mail程序发送邮件
	 */
	private static void sendMail(Context context, String url) throws ActivityNotStartedException {
		// The full mailto URL, with any query part, is passed unchanged to ACTION_SENDTO.
		if (context!=null&&url!=null) {
			// 构建调用程序
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			startActivity(context, intent);
		}

	}
	/**
	 * 打开拨号界面
	 */
	private static void startDialer(Context context, String num) throws ActivityNotStartedException {
        String url = "tel:" + num;//统一资源定位符 uri
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url)); //意图 intent
        // setFlags replaces all flags with NEW_TASK; startActivity then adds the same flag again,
        // which changes nothing.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(context, intent);
    }

	/**
	 * 描述 将短信信息发送信短息 <br>
	 * 函数名称: sendSms <br>
	 */
	private static void sendSms(Context context, String url) throws ActivityNotStartedException {
		// An ActivityNotStartedException from startActivity is passed on; any other Throwable is
		// printed and passed on as an ActivityNotStartedException with it as cause.
		try {
		    String NUM = "";//号码
		    String smsBodyStr;//来自URL的短信内容

		    //短信URL协议前缀
		    String sms_str_sms     = "sms:";
		    String sms_str_smsto   = "smsto:";
		    String sms_str_pre = null;
		    //短信常量
		    String sms_param_body  = "body=";

		    //URL等信息
		    int queryIndex = url.indexOf('?');//网址内部第一个?位置
		    // Searched over the whole URL, and everything after "body=" to the end becomes the
		    // body, later parameters included; e.g. "sms:1?body=a&x=b" gives the body "a&x=b".
		    int bodyIndex = url.indexOf(sms_param_body);//第一个短信内容的位置

		    //短信字符串长度
		    int sms_str_pre_len = 0;
		    int s_index = 0;//s的起始位置
		    // Set only when more than one character lies between the prefix and the first '?'. For
		    // "sms:10086?body=hi%20there": s_index is 4, queryIndex is 9, NUM is "10086" and the body is
		    // "hi there".
		    boolean hasNumber = false;//问号前是否有号码

		    //前缀处理
		    if (url.startsWith(sms_str_sms)) {
		        sms_str_pre = sms_str_sms;
		        sms_str_pre_len = sms_str_sms.length();
		        // indexOf is 0 here because startsWith matched, so s_index is just the prefix
		        // length: 4 for "sms:" and 6 for "smsto:".
		        s_index = url.indexOf(sms_str_sms) + sms_str_pre_len;
		    } else if (url.startsWith(sms_str_smsto)) {
		        sms_str_pre = sms_str_smsto;
		        sms_str_pre_len = sms_str_smsto.length();
		        s_index = url.indexOf(sms_str_smsto) + sms_str_pre_len;
		    }
		    //截取号码
		    if ((queryIndex - s_index) > 1)
		        hasNumber = true;
		    // Without '?' the rest of the URL is the number, e.g. "smsto:10086" gives "10086";
		    // with '?' and no number, NUM stays empty.
		    if (queryIndex > -1) { //有问号
		        if (hasNumber)
		            NUM = url.substring(s_index, queryIndex);
		    } else {
		        NUM = url.substring(s_index);
		    }
		    //获取短信内容
		    if (bodyIndex > -1) {

		        int sms_param_body_len = sms_param_body.length();
		        smsBodyStr = url.substring(bodyIndex+sms_param_body_len);
		        // URLDecoder also turns each '+' into a space.
		        if (!TextUtils.isEmpty(smsBodyStr))
		            smsBodyStr = URLDecoder.decode(smsBodyStr, "UTF-8");

		    } else {
		        // With no body, the sms_body extra is still put, as null.
		        smsBodyStr = null;
		    }
		    // The intent keeps the URL's own prefix, so "smsto:" links open as "smsto:" plus the
		    // number.
		    Uri uri = Uri.parse(sms_str_pre + NUM);
		    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		    //addition body
		    intent.putExtra("sms_body", smsBodyStr); //addition param
		    startActivity(context, intent);
		} catch (ActivityNotStartedException e) {
		    // Caught first so a launch failure is passed on as is and not wrapped a second time.
		    throw e;
		} catch (Throwable e) {

		    // E.g. an IllegalArgumentException from URLDecoder on a malformed escape such as "%zz"
		    // lands here.
		    e.printStackTrace();
		    ActivityNotStartedException exception = new UriUtils.ActivityNotStartedException();
		    exception.initCause(e);
		    throw exception;
		}
	}
	/**
	 * 以新任务启动 Activity, 启动失败时抛出 ActivityNotStartedException
	 */
	private static void startActivity(Context context, Intent intent) throws ActivityNotStartedException {
		// NEW_TASK lets a non-Activity Context, such as the application context, start the
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ActivityNotStartedException exception = new UriUtils.ActivityNotStartedException();
			exception.initCause(e);
			throw exception;
		} catch (SecurityException e) {
			ActivityNotStartedException exception = new UriUtils.ActivityNotStartedException();
			exception.initCause(e);
			throw exception;
		}
	}

	/**
	 * Returns true only when an activity was started; empty, http: and https: URLs, unparseable
	 * URIs and unresolved intents without a package return false.
	 */
	private static boolean startActivityFromUrl(Context context, String uri) throws ActivityNotStartedException {
	    if (TextUtils.isEmpty(uri) || uri.startsWith("http:") || uri.startsWith("https:")) {
	        return false;
	    }

	    Intent intent = null;
	    try {
	        // URI_INTENT_SCHEME accepts "intent:" URIs carrying extras as well as plain URIs.
	        intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
	    } catch (URISyntaxException e) {
	        return false;
	    }

	    // Resolution uses the intent as parsed, before its component and selector are cleared
	    // below.
	    ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
	    if (info == null) {
	        String packagename = intent.getPackage();
	        if (packagename != null) {
	            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
	            marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
	            return Utility.startActivitySafely(context, marketIntent);
	        }
	        return false;
	    }

	    // After these three steps the launch matches only by action, data and categories, and only
	    // activities that declare BROWSABLE accept it.
	    intent.addCategory(Intent.CATEGORY_BROWSABLE);
	    intent.setComponent(null);
	    intent.setSelector(null);
	    boolean retval = false;
	    if (context instanceof Activity) {
	        try {
	            // Request code -1 asks for no result; startActivityIfNeeded returns false when
	            // this activity itself would handle the intent, in which case nothing starts.
	            retval = ((Activity) context).startActivityIfNeeded(intent, -1);
	        } catch (ActivityNotFoundException ex) {
	            ActivityNotStartedException exception = new UriUtils.ActivityNotStartedException();
	            exception.initCause(ex);
	            throw exception;
	        } catch (SecurityException ex) {
	            ActivityNotStartedException exception = new UriUtils.ActivityNotStartedException();
	            exception.initCause(ex);
	            throw exception;
	        }
	    } else {
	        // For a non-Activity Context the result is whatever Utility.startActivitySafely
	        // returns.
	        retval = Utility.startActivitySafely(context, intent);
	    }
	    return retval;
	}

	/**
	 * Activity 未能启动时抛出
	 */
	public static class ActivityNotStartedException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * constructor
		 */
		public ActivityNotStartedException() {
		}
	}
}
