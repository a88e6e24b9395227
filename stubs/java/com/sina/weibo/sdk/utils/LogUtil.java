/*
 * Stand-in for the Sina Weibo SDK (not available): the SDK's log switch (the stand-in logs nothing).
 */
package com.sina.weibo.sdk.utils;

public class LogUtil {
    public static boolean sIsLogEnable;

    public static void enableLog() {
        sIsLogEnable = true;
    }
}
