package com.velnerix.constant;

import com.velnerix.application.VelnerixApp;

/**
 * Request codes, file paths, and the values the remote config may change.
 */
public class Globals {

    public static final int REQUEST_CODE_SELECT_PICTURE_BY_CAMERA = 1001;
    public static final int REQUEST_CODE_SELECT_PICTURE_BY_ALBUM = 1002;
    public static final int REQUEST_CODE_CROP_IMAGE = 1003;

    // Directories end with "/". The user file holds the session token, so it stays in the app's
    // private files, where other apps can neither read nor replace it.
    public static final String DATA_PATH = VelnerixApp.getAppContext().getFilesDir() + "/data/";
    public static final String USERINFO_PATH = DATA_PATH + "userinfo";
    public static final String USERINFO_DIR_INT = "userinfo";
    public static final String USERINFO_NAME = "userinfo";
    public static final String GAMEAPK_PATH = HFConstant.getAppDataPath("apk/");
    public static final String AutoUpdatePak_Path = HFConstant.getAppDataPath("update/");
    public static final String VIDEO_COVER_PAHT = HFConstant.getPublicDataPath("video_cover.jpg");
    public static final String LARGER_HEADPORTRAIT_PAHT = HFConstant.getPublicDataPath("head_portrait.jpg");

    public static String livePubPath;
    public static boolean isLive;
}
