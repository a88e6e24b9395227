/*
 * Hashes a string to a 32-character hex MD5 digest.
 */
package com.velnerix.util;

import java.security.MessageDigest;

public class MD5Util {

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, e.g. "" gives d41d8cd98f00b204e9800998ecf8427e.
     */
    public static String MD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff makes the signed byte non-negative so %02x prints two digits: byte -1
                // becomes 255, "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
