/*
 * Encodes bytes as padded standard Base64 and decodes with the MIME decoder, which skips line
 * breaks; bad input comes out as IOException.
 */
package com.velnerix.websocket.util;

import java.io.IOException;

/**
 * Base64 text of bytes (standard alphabet, padded), over java.util.Base64.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(byte[] source) throws IOException {
        try {
            return java.util.Base64.getMimeDecoder().decode(source);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
