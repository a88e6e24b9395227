/*
 * Builds a plain-text share, a title line followed by a link, from a media item, a topic or a bare
 * URL. get(Object) picks the overload by runtime type, and each overload returns null for a null
 * bean.
 */
package com.velnerix.share;

import android.content.Context;
import android.text.TextUtils;

import com.velnerix.application.VelnerixApp;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.TopicsBean;
import com.velnerix.huangfeng.R;

public class CopyShare extends Share {
	public String targetUrl;
	public String title;

	/**
	 * A null field shows up as the text "null", because string concatenation does not skip it.
	 */
	public String getShareString() {
		return title + "\n" + targetUrl;
	}

	/**
	 * Any type other than the three beans, including null, gives null.
	 */
	public static CopyShare get(Object obj) {
		if (obj instanceof MediaBean) {
			return get((MediaBean) obj);
		} else if (obj instanceof TopicsBean) {
			return get((TopicsBean) obj);
		} else if (obj instanceof UrlBean) {
			return get((UrlBean) obj);
		}
		return null;
	}

	public static CopyShare get(MediaBean bean) {
		CopyShare share = null;
		if (bean != null) {
			share = new CopyShare();
			Context context = VelnerixApp.getAppContext();
			String shareUrl = bean.share.mobile;
			// Falls back to the generated video page URL when the item has no mobile share link.
			// Unlike QQShare, no shareTo parameter is added.
			if (TextUtils.isEmpty(bean.share.mobile)) {
				shareUrl = CopyShare.getDefaultVideoShareUrl(bean.video_id);
			}
			share.targetUrl = shareUrl;
			share.title = context.getString(R.string._share_title);
		}
		return share;
	}

	public static CopyShare get(TopicsBean bean) {
		CopyShare share = null;
		if (bean != null) {
			share = new CopyShare();
			Context context = VelnerixApp.getAppContext();
			String shareUrl = bean.share.share_url;
			share.targetUrl = shareUrl;
			share.title = context.getString(R.string._share_title);
		}
		return share;
	}

	public static CopyShare get(UrlBean bean) {
		CopyShare share = null;
		if (bean != null) {
			share = new CopyShare();
			share.targetUrl = bean.url;
			share.title = bean.title;
		}
		return share;
	}
}
