package com.velnerix.magicsdk.core;

/**
 * Result and error codes of the recorder. Prepare codes share 0xff0b0000, recording codes
 * 0xff080000; 0 is success.
 */
public class MagicErrCode {
    public static final int OK = 0;

    /** Preparation runs in the background; the result comes through PrepareResultListener. */
    public static final int Prepare_Processing = 0xff0b0003;
    /** This device can't record the screen. */
    public static final int Prepare_Prohibited = 0xff0b0004;

    /** Writing frames failed; for a live this is the network, and a new start may succeed. */
    public static final int Recording_WriteFailed = 0xff080001;
    /** The encoders or the output (file or RTMP URL) could not be opened. */
    public static final int Recording_OpenFailed = 0xff080002;
    /** Writer result: sending to the server failed. */
    public static final int Writer_SendFailed = 0xff080003;
}
