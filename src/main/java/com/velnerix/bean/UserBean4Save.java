/*
 * Persists only a user's phone and ut through Java serialization, keeping both out of default
 * field writing by marking them transient. writeObject turns the phone's digits into
 * dash-separated shifted codes in the private pwd field, then appends the reversed ut with
 * writeUTF. readObject undoes both steps in the same stream order: default fields first, then the
 * ut string.
 */
package com.velnerix.bean;

import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UserBean4Save implements Serializable {

    /**
     * Kept fixed so that previously written data still deserializes while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 14;

    private String pwd;

    /**
     * 屏蔽不需要的字段.
     */
    public transient String ut;
    public transient String phone;

    public UserBean4Save() {
        super();
    }

    /**
     * Takes only phone and ut; every other field of the user is not stored.
     */
    public UserBean4Save(UserBean userBean) {
        this.phone = userBean.phone;
        this.ut = userBean.ut;
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // pwd is the only non-transient field, so it carries the phone through defaultWriteObject.
        this.pwd = phone;
        // password encode.
        try {
            if (this.pwd == null) {
                this.pwd = "";
            }

            // Each digit is written as its char code plus 8, with the number 32 at both ends, and
            // non-digits are dropped. For example, phone '5' (char code 53) yields '32-61-32'.
            char[] phones = phone.toCharArray();
            StringBuilder sb = new StringBuilder(phones.length);
            sb.append(32).append('-');
            for (char c : phones) {
                // it`s should be digit.
                if (!Character.isDigit(c)) {
                    continue;
                }
                sb.append(c + 8);
                sb.append('-');
            }
            sb.append(32);
            this.pwd = sb.toString();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        s.defaultWriteObject();

        // ut encode
        String str;
        // ut is written reversed after the default fields, so readObject must read it back after
        // defaultReadObject.
        str = new StringBuilder(this.ut).reverse().toString();
        s.writeUTF(str);
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        // password decode
        try {
            // Splitting '32-61-32' gives 32, 61 and 32. 32 minus 8 is 24, which is not a digit, so
            // the end markers are skipped, and 61 minus 8 gives '5'.
            String[] phones = this.pwd.split(String.valueOf('-'));
            StringBuilder sb = new StringBuilder(phones.length);
            for (String phone : phones) {
                // it`s should be digit.
                if (TextUtils.isEmpty(phone) || !TextUtils.isDigitsOnly(phone)) {
                    continue;
                }
                char c = (char) (Integer.parseInt(phone) - 8);
                if (!Character.isDigit(c)) {
                    continue;
                }
                sb.append(c);
            }
            this.phone = sb.toString();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // ut decode
        String str = null;
        // If ut cannot be read, the error is printed and ut stays null instead of aborting
        // deserialization.
        try {
            str = new StringBuilder(s.readUTF()).reverse().toString();
            this.ut = str;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
