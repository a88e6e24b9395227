package com.velnerix.magicsdk.core.util;

/**
 * Reports recorder events for diagnosis, to the log.
 */
public class PrimeObserver {
    public enum Event {
        ErrCode
    }

    private static final Log log = Log.getLog("PrimeObserver");

    public static void reportEvent(Event event, int value) {
        log.i("%s: 0x%08X", event, value);
    }
}
