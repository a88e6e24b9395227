/*
 * Produces a per-device identity. getDevUUID keeps one random UUID in a static cache and, where
 * external storage allows, in a keep file so it survives restarts. digMD5_Dev folds a fixed
 * prefix, a key, a natively computed digest of the key pair and that UUID into one MD5 digest.
 * getHexString turns such byte arrays into text.
 */
package com.velnerix.secure.base;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilSec {
    protected static native byte[] native_digMD5_appkey(String str, String str2);

    public static final boolean dbgV = true;
    public static final String TAG = "UtilSec";
    /**
     * Lookup table holding two characters per byte value, read by getHexString at twice the
     * unsigned byte.
     */
    private static final char[] BYTE2HEX = ("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f" +
            "202122232425262728292a2b2c2d2e2f303132333435363738393a3b3c3d3e3f" +
            "404142434445464748494a4b4c4d4e4f505152535455565758595a5b5c5d5e5f" +
            "606162636465666768696a6b6c6d6e6f707172737475767778797a7b7c7d7e7f" +
            "808182838485868788898a8b8c8d8e8f909192939495969798999a9b9c9d9e9f" +
            "a0a1a2a3a4a5a6a7a8a9aaabacadaeafb0b1b2b3b4b5b6b7b8b9babbbcbdbebf" +
            "c0c1c2c3c4c5c6c7c8c9cacbcccdcecfd0d1d2d3d4d5d6d7d8d9dadbdcdddedf" +
            "e0e1e2e3e4e5e6e7e8e9eaebecedeeeff0f1f2f3f4f5f6f7f8f9fafbfcfdfeff").toCharArray();
    private static String gStr_UUID = null;
    private static final Pattern gPat_UUID = Pattern.compile("key01:\\s*(\\S+)");

    
    static
    {
    	// Runs once on class initialisation, before any method here, so native_digMD5_appkey is
    	// linked; if loading fails, the class cannot initialise.
    	System.loadLibrary("wxsec_base");
    }

    /**
     * 依次对"android"、appId、appkey摘要和设备UUID计算MD5摘要
     */
    public static byte[] digMD5_Dev(String key, String dst) {
        // The order of the four updates fixes the digest, so reordering them changes every result.
        // getBytes uses the platform default charset. Any exception from a step yields null rather
        // than a partial digest.
        byte[] res = null;
        try {
            MessageDigest digMd5 = MessageDigest.getInstance("MD5");
            byte[] part = "android".getBytes();
            digMd5.update(part);
            byte[] part2 = key.getBytes();
            digMd5.update(part2);
            byte[] part3 = digMD5_appkey(key, dst);
            digMd5.update(part3);
            byte[] part4 = getDevUUID().getBytes();
            digMd5.update(part4);
            res = digMd5.digest();
        } catch (Exception e) {
            res = null;
            Log.e(TAG, "digMD5_Dev exception", e);
        }
        return res;
    }

    public static byte[] digMD5_appkey(String key1, String key2) {
        return native_digMD5_appkey(key1, key2);
    }

    public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
        // Sorts a copy by natural order, leaving the given collection unchanged.
        List<T> list = new ArrayList<>(c);
        Collections.sort(list);
        return list;
    }

    public static String getDevUUID() {
        File keepFile;
        if (!TextUtils.isEmpty(gStr_UUID)) {
            Log.i(TAG, "use UUID: " + gStr_UUID);
            return gStr_UUID;
        }
        String status = Environment.getExternalStorageState();
        // The keep file is used only on non-removable external storage whose state is mounted or
        // unmountable. Otherwise keepFile stays null and the UUID lives only in memory.
        if (TextUtils.isEmpty(status) || Environment.isExternalStorageRemovable() || !(status.equals("mounted") || status.equals("unmountable"))) {
            keepFile = null;
        } else {
            keepFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/playsdk/sdk/.keep");
        }
        if (keepFile != null) {
            try {
                if (keepFile.exists()) {
                    BufferedReader keepReader = new BufferedReader(new FileReader(keepFile));
                    try {
                    while (true) {
                        String line = keepReader.readLine();
                        if (line == null) {
                            break;
                        }
                        // The first matching line wins; if none matches, gStr_UUID stays null and
                        // a fresh UUID is generated below and written over the file.
                        Matcher m = gPat_UUID.matcher(line.trim());
                        if (m.matches()) {
                            gStr_UUID = m.group(1);
                            Log.i(TAG, "read UUID: " + gStr_UUID);
                            break;
                        }
                    }
                    } finally {
                        keepReader.close();
                    }
                } else {
                    // When the file is absent, only its directory is prepared here; the file
                    // itself is written after a new UUID is generated.
                    File parent = keepFile.getParentFile();
                    if (!parent.isDirectory()) {
                        boolean b = parent.mkdirs();
                        if (!b) {
                            Log.e(TAG, "failed to mkdir " + parent.getAbsolutePath());
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "getDevUUID write or read exception", e);
                // Any read failure discards a partly read value so that a new UUID is generated.
                gStr_UUID = null;
            }
        }
        if (gStr_UUID == null) {
            Random random = new SecureRandom();
            gStr_UUID = new UUID(random.nextLong(), random.nextLong()).toString();
            if (keepFile != null) {
                try {
                    Log.w(TAG, "new UUID: " + gStr_UUID);
                    // FileOutputStream truncates the file, so the new key01 line replaces any
                    // earlier contents. A write failure is only logged, and the UUID is still
                    // returned for this run.
                    OutputStream os = new FileOutputStream(keepFile);
                    try {
                    os.write(("key01: " + gStr_UUID + "\n").getBytes());
                    os.flush();
                    } finally {
                        os.close();
                    }
                } catch (Throwable e2) {
                    Log.e(TAG, "getDevUUID write exception", e2);
                }
            }
        }
        return gStr_UUID;
    }

    public static String getHexString(byte[] data) {
        int n = data.length;
        // Output is two characters per byte, e.g. a 16-byte MD5 digest becomes 32 characters.
        char[] buffer = new char[n << 1];
        int iout = 0;
        for (int i = 0; i < n; i++) {
            // Masking with 255 maps negative bytes to 0..255 before doubling, e.g. byte -1 gives
            // offset 510, the last pair of the table.
            int offset = (data[i] & 255) << 1;
            int iout2 = iout + 1;
            char[] cArr = BYTE2HEX;
            int offset2 = offset + 1;
            buffer[iout] = cArr[offset];
            iout = iout2 + 1;
            buffer[iout2] = cArr[offset2];
        }
        return new String(buffer);
    }
}
