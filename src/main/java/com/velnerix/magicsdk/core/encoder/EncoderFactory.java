/*
 * Picks an SREncoder subclass from the video encoder type in the device rule, passing the size,
 * rate, bitrate and keyframe settings through unchanged. For the Java and x264 types, the
 * useSWEncoder flag chooses between the software and the hardware encoder. The native type gives
 * an AEncoder, and any other type returns null. An MP4 native formatter is created before the
 * switch and handed to every encoder that is built.
 */
package com.velnerix.magicsdk.core.encoder;

import com.velnerix.magicsdk.core.LocalDevice;
import com.velnerix.magicsdk.core.Rule;
import com.velnerix.magicsdk.core.format.VideoFormatter;
import com.velnerix.magicsdk.core.util.Log;

public class EncoderFactory {

    static private Log log = Log.getLog("EncoderFactory", 4);

    public static SREncoder createEncoder(int videoWidth, int videoHeight,
                                          int videoBitRate,  int audioBitRate, int frameRate,
                                          int iframeInterval, boolean useSWEncoder, String videoProfile) {
        SREncoder encoder = null;
        VideoFormatter videoFormatter;

        Rule rule = LocalDevice.getRule();

        Rule.VideoEncoderType encoderType = rule.getVideoEncoderType();
        // Created once per call and passed to whichever encoder is chosen.
        videoFormatter = VideoFormatter.create(VideoFormatter.VideoFormat.MP4, VideoFormatter.VideoFormatterType.Native);

        switch (encoderType) {
            case ENCODER_JAVA:
            case ENCODER_X264:
                // videoProfile reaches only SWEncoder; the hardware and native encoders ignore it.
                if(!useSWEncoder) {
                    encoder = new HWEncoder(videoWidth, videoHeight, frameRate, videoBitRate, audioBitRate, iframeInterval, videoFormatter);
                    log.w("just got a HWEncoder istance!");
                }else {
                    encoder = new SWEncoder(videoWidth, videoHeight, frameRate, videoBitRate, audioBitRate, iframeInterval, videoFormatter, videoProfile);
                    log.w("just got a SWEncoder istance!");
                }
                break;
            case ENCODER_NATIVE:
                encoder = new AEncoder(videoWidth, videoHeight, frameRate, videoBitRate, audioBitRate, iframeInterval, videoFormatter);
                log.w("just got an AEncoder instance!");
                break;
            // An unknown type leaves encoder null, so callers have to handle a null result.
            default:
                break;
        }

        return encoder;
    }

}
