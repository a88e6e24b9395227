package com.velnerix.util;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtil {

    /**
     * Closes quietly: null is ignored and a failing close is only printed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
