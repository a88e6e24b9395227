package com.velnerix.util;

public class FileTool {

    /**
     * The last path segment with its leading '/', query and fragment dropped:
     * "http://h/a/app.apk?v=2" gives "/app.apk". Callers strip the '/'.
     */
    public static String getFileNameFromUrl(String url) {
        if (url == null) {
            return "";
        }
        int end = url.length();
        int q = url.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int f = url.indexOf('#');
        if (f >= 0 && f < end) {
            end = f;
        }
        return url.substring(Math.max(url.lastIndexOf('/', end - 1), 0), end);
    }
}
