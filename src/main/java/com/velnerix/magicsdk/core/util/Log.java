package com.velnerix.magicsdk.core.util;

/**
 * A tagged logger over android.util.Log. Its level is an android.util.Log priority: messages
 * below it are dropped. A message with arguments is a String.format pattern.
 */
public class Log {

    private final String mTag;
    private final int mLevel;

    private Log(String tag, int level) {
        mTag = tag;
        mLevel = level;
    }

    public static Log getLog(String tag) {
        return new Log(tag, android.util.Log.VERBOSE);
    }

    public static Log getLog(String tag, int level) {
        return new Log(tag, level);
    }

    public void d(String msg, Object... args) {
        println(android.util.Log.DEBUG, msg, args);
    }

    public void i(String msg, Object... args) {
        println(android.util.Log.INFO, msg, args);
    }

    public void w(String msg, Object... args) {
        println(android.util.Log.WARN, msg, args);
    }

    public void e(String msg, Object... args) {
        println(android.util.Log.ERROR, msg, args);
    }

    private void println(int priority, String msg, Object[] args) {
        if (priority >= mLevel) {
            android.util.Log.println(priority, mTag, args.length == 0 ? msg : String.format(msg, args));
        }
    }
}
