package com.velnerix.magicsdk.core;

public class MagicConstants {
    /** Video size used when a quality profile has no readable hardware-encoder resolution. */
    public static final Size Size_Low_Quality_HW = new Size(640, 360);
    /** Video size used when a quality profile has no readable software-encoder resolution. */
    public static final Size Size_Low_Quality_SW = new Size(480, 272);
}
