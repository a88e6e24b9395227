package com.velnerix.magicsdk.core;

/**
 * What the recorder knows about the device it runs on.
 */
public class LocalDevice {
    /**
     * Per-device encoder settings handed to the encoders when they open; this device needs none
     * beyond its Rule.
     */
    public static class DeviceConfig {
    }

    // No device-specific rule table is shipped: every device takes the Java encoders and I420.
    private static final Rule sRule = new Rule(Rule.VideoEncoderType.ENCODER_JAVA, 1);
    private static final DeviceConfig sDeviceConfig = new DeviceConfig();

    public static Rule getRule() {
        return sRule;
    }

    public static DeviceConfig getDeviceConfig() {
        return sDeviceConfig;
    }
}
