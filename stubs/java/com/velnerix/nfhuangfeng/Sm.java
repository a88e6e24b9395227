/*
 * Stand-in for the outside hook library com.velnerix.nfhuangfeng (not available; its purpose is
 * unknown): the two calls the splash screen makes, doing nothing.
 */
package com.velnerix.nfhuangfeng;

import android.app.Activity;
import android.content.Context;

public class Sm {
    public static class cgzrsHandler {
        public static void a(Context context) {
        }

        public static void d(Activity activity, int code) {
        }
    }
}
