/*
 * Records one watched video, with its author details and the viewing user, as a row of
 * video_record keyed by video_id. The MediaBean constructor captures the video and stamps
 * lastReadTime with the current time. getAll returns matching rows newest-read first, and getCount
 * counts all rows.
 */
package com.velnerix.pojo;

import com.velnerix.base.UserCenter;
import com.velnerix.bean.MediaBean;
import com.velnerix.pojo.annotation.SRTable;

import java.util.Date;
import java.util.List;

@SRTable(name="video_record", primaryKey = "video_id")
public class VideoObject extends SRObject {

	public String video_id;

	public String title;

	public Long duration;

	public Integer vv;

	public Integer like_count;

	public String cover;

	public String author_logo;

	public String author_nickname;

	public Integer author_gender;

	public String author_id;

	public String user_id;

	public Date lastReadTime;
	
	public VideoObject() {

	}
	
	public VideoObject(MediaBean media) {
		this.video_id = media.video_id;
		this.title = media.title;
		this.duration = media.duration;
		this.vv = media.vv;
		this.cover = media.getCoverUrl();
		this.like_count = media.like_count;

		// media.author must be non-null, since each of these four lines dereferences it.
		this.author_logo = media.author.photo;
		this.author_nickname = media.author.nickname;
		this.author_gender = media.author.gender;
		this.author_id = media.author.user_id;

		// Viewers who are not logged in are stored with an empty user_id rather than null.
		this.user_id = UserCenter.isLogin() ? UserCenter.user().user_id : "";
		this.lastReadTime = new Date();
	}

	public static List<VideoObject> getAll(String condition) {
		String order = "lastReadTime" + " DESC";
		return listByCondition(VideoObject.class, condition, order, null);
	}

	public static int getCount() {
		return getCountOf(VideoObject.class, null);
	}

}
