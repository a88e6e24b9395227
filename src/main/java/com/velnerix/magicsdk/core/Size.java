package com.velnerix.magicsdk.core;

/**
 * A video width and height in pixels.
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Size(Size size) {
        this(size.width, size.height);
    }

    /**
     * Reads "WIDTHxHEIGHT" (e.g. "1280x720"); a missing or malformed text gives def.
     */
    public static Size convertResolutionFormat(String resolution, Size def) {
        if (resolution != null) {
            String[] parts = resolution.trim().toLowerCase().split("x");
            try {
                if (parts.length == 2) {
                    int w = Integer.parseInt(parts[0].trim());
                    int h = Integer.parseInt(parts[1].trim());
                    if (w > 0 && h > 0) {
                        return new Size(w, h);
                    }
                }
            } catch (NumberFormatException e) {
                // falls through to the default
            }
        }
        return new Size(def);
    }
}
