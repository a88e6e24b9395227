package com.velnerix.util;

public class PasswordUtils {

    /**
     * 6 to 16 characters, each a printable ASCII character other than space.
     */
    public static boolean isValid(String pwd) {
        return pwd != null && pwd.matches("[\\x21-\\x7e]{6,16}");
    }
}
