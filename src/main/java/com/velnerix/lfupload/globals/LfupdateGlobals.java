/*
 * Static flags and the last recorded video id, shared across the upload code.
 */
package com.velnerix.lfupload.globals;

public class LfupdateGlobals {
    public static final boolean logSdk = true;

    // fman 最后一次录制的视频ID
    public static String lastRecVideoId = null;
}
