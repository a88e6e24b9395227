/*
 * Two independent sets of int constants. Button kinds run from 1 to 7. Share dialog positions run
 * from 1 to 17; DialogTools reports these to AlertViewClick, and ListenerEx branches on them.
 */
package com.velnerix.widget.util;

public class ButtonType {

	public static final int AD_BUTTON = 1;
	public static final int PIC_BUTTON = 2;
	public static final int COMMEND_BUTTON = 3;
	public static final int COLLECT_BUTTON = 4;
	public static final int SHARE_BUTTON = 5;
	public static final int DELETE_BUTTON = 6;
	public static final int TOUXIANG_BUTTON = 7;
	
	/**
	 * Positions reuse the values 1 to 7 of the button kinds, so a bare int does not tell which set
	 * it came from. Keep the two sets apart when comparing.
	 */
	public static final int SINA_WEIBO_POSITION = 1;
	public static final int TENCT_WEIBO_POSITION = 2;
	public static final int WEIXIN_FRIEND_POSITION = 3;
	public static final int WEIXIN_GROUP_POSITION = 4;
	public static final int WEIXIN_CANCEL_POSITON = 5;
	public static final int QZONE_POSITION = 6;
	public static final int SMS_POSITION = 7;
	public static final int TENCENT_POSITION = 8;
	public static final int COLLECT_POSITION = 9;
	public static final int INFORM_POSITION = 10;
	public static final int DELETE_POSITION = 11;
	public static final int COPY_URL_POSITION = 12;
	public static final int CAMERA_FRONT_POSITION = 13;
	public static final int CAMERA_BACK_POSITION = 14;
	public static final int SCREEN_POSITION = 15;
	public static final int SCREEN_CAMERA_FRONT_POSITION = 16;
	public static final int SCREEN_CAMERA_BACK_POSITION = 17;
	 
}
