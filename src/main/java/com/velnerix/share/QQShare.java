/*
 * Holds the fields of one QQ or QZone share and writes them into a Bundle. Six static factories,
 * one per platform and bean type, fill the fields from a media item, topic or bare URL. Each tags
 * the link with its platform through getShareUrl and ends with buildParams, which records the
 * share target. forQQ sets a single image URL while forQZone sets a one-element image list, and
 * getBundle writes both under the same "imageUrl" key.
 */
package com.velnerix.share;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.TopicsBean;
import com.velnerix.bean.event.ShareRespEvent;
import com.velnerix.huangfeng.R;
import com.velnerix.util.StringUtils;

import java.util.ArrayList;

public class QQShare extends Share {

	public String targetUrl;
	public String title;
	public String summary;
	public String imageUrl4QQ;
	public String appSource4QQ;
	public String appName;
	public ArrayList<String> imageUrlList4QZone;

	public QQShare(ShareRespEvent.SharePlatform platform) {
		this.platform = platform;
	}

	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		// Only qq and qzone set the req_type key, and only qq adds cflag. A share with any other
		// platform gets just the content keys.
		if (platform == ShareRespEvent.SharePlatform.qq) {
			bundle.putInt("req_type", 1);
			bundle.putInt("cflag", 2);
		} else if (platform == ShareRespEvent.SharePlatform.qzone) {
			bundle.putInt("req_type", 1);
		}
		// Null or empty strings are left out of the bundle instead of being stored empty.
		if (!StringUtils.isEmpty(targetUrl)) {
			bundle.putString("targetUrl", targetUrl);
		}
		if (!StringUtils.isEmpty(title)) {
			bundle.putString("title", title);
		}
		if (!StringUtils.isEmpty(summary)) {
			bundle.putString("summary", summary);
		}
		if (!StringUtils.isEmpty(appName)) {
			bundle.putString("appName", appName);
		}
		if (!StringUtils.isEmpty(imageUrl4QQ)) {
			bundle.putString("imageUrl", imageUrl4QQ);
		}
		// This uses the same key as imageUrl4QQ. A Bundle keeps one value per key, so if both are
		// set, the list replaces the string.
		if (imageUrlList4QZone != null && !imageUrlList4QZone.isEmpty()) {
			bundle.putStringArrayList("imageUrl", imageUrlList4QZone);
		}
		return bundle;
	}

	public static QQShare forQQ(MediaBean bean) {
		QQShare share = null;
		if (bean != null) {
			share = new QQShare(ShareRespEvent.SharePlatform.qq);
			Context context = VelnerixApp.getAppContext();
			String shareUrl = bean.share.mobile;
			if (TextUtils.isEmpty(bean.share.mobile)) {
				shareUrl = CopyShare.getDefaultVideoShareUrl(bean.video_id);
			}
			// For example, a link ending in "/share/page/42" becomes
			// ".../share/page/42?shareTo=qq", while a link that already has a query gets
			// "&shareTo=qq".
			share.targetUrl = CopyShare.getShareUrl(shareUrl, share.platform);
			share.title = context.getString(R.string._share_title);
			share.summary = Share.getMediaSummary(bean);
			share.imageUrl4QQ = bean.getCoverUrl4Share();
			share.appName = context.getString(com.vorbisdemo.R.string.app_name);
			share.appSource4QQ = share.appName + "QQ_APP_ID";

			// Records video_id as target_value and the mapped media state as target_type.
			share.buildParams(bean);
		}
		return share;
	}

	public static QQShare forQQ(TopicsBean bean) {
		QQShare share = null;
		if (bean != null) {
			share = new QQShare(ShareRespEvent.SharePlatform.qq);
			Context context = VelnerixApp.getAppContext();
			// bean.share, and below it bean.user, are dereferenced without checks, so both must be
			// non-null.
			String shareUrl = bean.share.share_url;
			share.targetUrl = CopyShare.getShareUrl(shareUrl, share.platform);
			share.title = context.getString(R.string._share_title);
			// The topic's title is formatted into the topics summary string.
			share.summary = context.getString(R.string._share_summary_topics, bean.getTitle());
			share.appName = context.getString(com.vorbisdemo.R.string.app_name);
			share.imageUrl4QQ = bean.user.photo;
			share.appSource4QQ = share.appName + "QQ_APP_ID";

			share.buildParams(bean);
		}
		return share;
	}

	public static QQShare forQQ(UrlBean bean) {
		QQShare share = null;
		if (bean != null) {
			share = new QQShare(ShareRespEvent.SharePlatform.qq);
			Context context = VelnerixApp.getAppContext();
			share.targetUrl = CopyShare.getShareUrl(bean.url, share.platform);
			share.title = bean.title;
			// No summary is set for a URL share, so getBundle leaves out the "summary" key.
			share.imageUrl4QQ = bean.imageUrl;
			share.appName = context.getString(com.vorbisdemo.R.string.app_name);
			share.appSource4QQ = share.appName + "QQ_APP_ID";

			share.buildParams(bean);
		}
		return share;
	}

	public static QQShare forQZone(MediaBean bean) {
		QQShare share = null;
		if (bean != null) {
			share = new QQShare(ShareRespEvent.SharePlatform.qzone);
			Context context = VelnerixApp.getAppContext();
			String shareUrl = bean.share.mobile;
			if (TextUtils.isEmpty(bean.share.mobile)) {
				shareUrl = CopyShare.getDefaultVideoShareUrl(bean.video_id);
			}
			share.targetUrl = CopyShare.getShareUrl(shareUrl, share.platform);
			share.title = context.getString(R.string._share_title);
			share.summary = Share.getMediaSummary(bean);
			String coverUrl = bean.getCoverUrl4Share();
			// The list always has exactly one element, even when the cover URL is null, so
			// getBundle still writes it.
			share.imageUrlList4QZone = new ArrayList<String>();
			share.imageUrlList4QZone.add(coverUrl);
			share.appName = context.getString(com.vorbisdemo.R.string.app_name);

			share.buildParams(bean);
		}
		return share;
	}

	public static QQShare forQZone(TopicsBean bean) {
		QQShare share = null;
		if (bean != null) {
			share = new QQShare(ShareRespEvent.SharePlatform.qzone);
			Context context = VelnerixApp.getAppContext();
			String shareUrl = bean.share.share_url;
			share.targetUrl = CopyShare.getShareUrl(shareUrl, share.platform);
			share.title = context.getString(R.string._share_title);
			share.summary = context.getString(R.string._share_summary_topics, bean.getTitle());
			share.imageUrlList4QZone = new ArrayList<String>();
			share.imageUrlList4QZone.add(bean.user.photo);
			share.appName = context.getString(com.vorbisdemo.R.string.app_name);

			share.buildParams(bean);
		}
		return share;
	}

	public static QQShare forQZone(UrlBean bean) {
		QQShare share = null;
		if (bean != null) {
			share = new QQShare(ShareRespEvent.SharePlatform.qzone);
			Context context = VelnerixApp.getAppContext();
			share.targetUrl = CopyShare.getShareUrl(bean.url, share.platform);
			share.title = bean.title;
			share.imageUrlList4QZone = new ArrayList<String>();
			share.imageUrlList4QZone.add(bean.imageUrl);
			share.appName = context.getString(com.vorbisdemo.R.string.app_name);

			share.buildParams(bean);
		}
		return share;
	}
}
