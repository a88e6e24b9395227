/*
 * Integer result codes for clip recording: zero means success, one value marks an unsupported
 * case, and the error codes share the same upper 16 bits.
 */
package com.velnerix.magicsdk.core.format.advance_mp4;

public class RecCode {
    public static final int REC_CLIP_OK = 0;

    public static final int REC_CLIP_UNSUPPORTED = 0x1234;

    public static final int REC_CLIP_ERROR = 0xabcd0000;
    public static final int REC_CLIP_DURATION_TOO_SHORT = 0xabcd0002;
    public static final int REC_CLIP_BAD_FILENAME = 0xabcd0003;
    public static final int REC_CLIP_BUSY = 0xabcd0001;
}
