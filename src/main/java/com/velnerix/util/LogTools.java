/*
 * Wraps android.util.Log with a static verbosity gate: each method logs only when level is at
 * least that priority's constant. Three overload families take a message with a throwable, a
 * message alone, or a throwable alone.
 */
package com.velnerix.util;

import android.util.Log;

public class LogTools {

    /**
     * Lower numbers are more severe, so raising level enables more output; for example level 3
     * passes i, w and e but drops v and d.
     */
    private final static int V = 5;
    private final static int D = 4;
    private final static int I = 3;
    private final static int W = 2;
    private final static int E = 1;
    private final static int N = 6;
    private static int level;

    static {
        // N is 6, above every threshold, so all priorities log; nothing in the class changes level
        // afterwards.
        level = N;
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (level >= V) {
            Log.v(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (level >= D) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (level >= I) {
            Log.i(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (level >= W) {
            Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (level >= E) {
            Log.e(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        if (level >= V) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (level >= D) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (level >= I) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (level >= W) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (level >= E) {
            Log.e(tag, msg);
        }
    }

    /**
     * An empty message is passed so Log still records the throwable's stack trace.
     */
    public static void v(String tag, Throwable tr) {
        if (level >= V) {
            Log.v(tag, "", tr);
        }
    }

    public static void d(String tag, Throwable tr) {
        if (level >= D) {
            Log.d(tag, "", tr);
        }
    }

    public static void i(String tag, Throwable tr) {
        if (level >= I) {
            Log.i(tag, "", tr);
        }
    }

    public static void w(String tag, Throwable tr) {
        if (level >= W) {
            Log.w(tag, "", tr);
        }
    }

    public static void e(String tag, Throwable tr) {
        if (level >= E) {
            Log.e(tag, "", tr);
        }
    }
}
