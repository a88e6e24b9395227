package com.velnerix.magicsdk.core;

/**
 * How this device encodes: the encoder family and the YUV layout its video encoder takes
 * (1 planar I420, 2 semi-planar NV12).
 */
public class Rule {
    public enum VideoEncoderType {
        ENCODER_JAVA,
        ENCODER_X264,
        ENCODER_NATIVE
    }

    private final VideoEncoderType videoEncoderType;
    private final int videoColorFormat;

    Rule(VideoEncoderType videoEncoderType, int videoColorFormat) {
        this.videoEncoderType = videoEncoderType;
        this.videoColorFormat = videoColorFormat;
    }

    public VideoEncoderType getVideoEncoderType() {
        return videoEncoderType;
    }

    public int getVideoColorFormat() {
        return videoColorFormat;
    }
}
