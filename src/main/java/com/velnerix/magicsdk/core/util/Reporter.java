/*
 * Two public report methods gate on an enable flag and a per-report preference flag, then ensure
 * the shared static DID is filled. DID comes from setDeviceID, the Wi-Fi MAC or a time-seeded
 * random number. Each report method builds a JSON message and passes it to report, which runs a
 * ReportTask. ReportTask sends the tag, message and DID as query parameters of a single GET. The
 * encoder report builds its message on its own worker thread, and the build report on the caller's
 * thread.
 */
package com.velnerix.magicsdk.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one-off device and codec descriptions to a fixed HTTPS endpoint, tagged with a device ID.
 * Each report kind is flagged in shared preferences once queued, whether or not the request
 * succeeds, so it goes out at most once per install.
 */
public class Reporter {
    private static final String TAG = "REPORTER";
    /**
     * The minimum applies to the raw argument in setDeviceID but to the already-prefixed DID in
     * checkDeviceID.
     */
    private static final int MIN_DID_LEN = 16;
    private static final String TELLER = "SDK";
    private static final String URL = "https://api1.example:9762/raw";
    /**
     * Starts empty, so the first checkDeviceID derives a value unless setDeviceID has already
     * stored one.
     */
    private static String DID = "";
    /**
     * This field is private and assigned nowhere in this class, so both report methods always pass
     * the enabled check.
     */
    private static boolean enabled = true;
    private static final String SHARED_PREFERENCE_NAME = "com.velnerix.magicsdk.core.encoder";
    private static final String KEY_ENCODER_INFO = "KEY_ENCODER_INFO";
    private static final String KEY_BUILD_INFO = "KEY_BUILD_INFO";
    private static final int VERSION_CODE_JELLY_BEAN = Build.VERSION_CODES.JELLY_BEAN;

    /**
     * Null or IDs under 16 characters are rejected and the previous DID is kept. An accepted
     * 16-character ID is stored with its "DID-" prefix as a 20-character DID.
     */
    public static boolean setDeviceID(String deviceID) {
        if (deviceID == null || deviceID.length() < MIN_DID_LEN) {
            Log.e(TAG, "NOT A VALID DID");
            return false;
        } else {
            DID = "DID-" + deviceID;
            return true;
        }
    }

    /**
     * Fills DID only while it is under 16 characters, so a value from setDeviceID is kept. It
     * always returns true.
     */
    private static boolean checkDeviceID(Context context) {
        if (DID == null || DID.length() < MIN_DID_LEN) {
            try {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                // A MAC equal to the constant compared here is ignored, leaving DID to the random
                // fallback. "MAC-" plus a 17-character MAC gives 21 characters, which passes the
                // length check. Any failure getting Wi-Fi info is swallowed by the catch.
                if (info != null && !"02:00:00:00:00:00".equals(info.getMacAddress())) {
                    DID = "MAC-" + info.getMacAddress();
                }
            } catch (Throwable e) {
            }

            if (DID == null || DID.length() < MIN_DID_LEN) {
                // The seed is the current time in milliseconds, so two calls in the same
                // millisecond produce the same number.
                Long rl = new Random(new Date().getTime()).nextLong();
                if (rl == 0) {
                    DID = "WHAT-IS-THE-HELL";
                } else {
                    DID = "x" + rl.toString();
                    // Doubling repeats the text until it reaches the minimum. For rl = 42, "x42"
                    // grows to 6, then 12, then 24 characters, and then gets the "RL-" prefix.
                    while (DID.length() < MIN_DID_LEN) {
                        DID += DID;
                    }
                    DID = "RL-" + DID;
                }
            }
        }
        return true;
    }

    /**
     * Returns true only when the key is stored as true; a missing key gives false.
     */
    private static boolean alreadyReported(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, 0);
        if (sp.contains(key)) {
            return sp.getBoolean(key, false);
        } else {
            return false;
        }
    }

    /**
     * commit writes to disk synchronously on the calling thread.
     */
    private static void setAlreadyReported(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCE_NAME, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }

    /**
     * Carries one tag and message pair. The varargs passed to execute and the Boolean result are
     * not used for anything.
     */
    private static class ReportTask extends AsyncTask<String, Integer, Boolean> {
        private String tag = "tag";
        private String message = "message";

        ReportTask(String tag, String message) {
            this.tag = tag;
            this.message = message;
        }

        /**
         * Uri.Builder encodes the four query parameters, then a GET is sent and its response code
         * is logged; the body is never read. IO errors are printed and swallowed, and the method
         * always returns true.
         */
        @Override
        protected Boolean doInBackground(String... unused) {
            HttpURLConnection conn = null;
            try {
                Uri.Builder builder = Uri.parse(URL).buildUpon();
                builder.appendQueryParameter("TELLER", TELLER);
                // DID is read here, on the background thread when the task runs, not when report
                // is called.
                builder.appendQueryParameter("DID", DID);
                builder.appendQueryParameter("TAG", tag);
                builder.appendQueryParameter("MESSAGE", message);
                URL url = new URL(builder.build().toString());
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                int response = conn.getResponseCode();
                android.util.Log.d(TAG, "The response is: " + response);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // disconnect runs in finally, so the connection is released even when connect or
                // getResponseCode throws.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Each call queues a new task and returns at once, so the caller never learns whether the send
     * succeeded.
     */
    static void report(String tag, String message) {
        new ReportTask(tag, message).execute();
    }

    /**
     * Snapshot of android.os.Build fields; TIME is milliseconds since the epoch. Both reports also
     * put SERIAL at the top level of their message, outside this object.
     */
    private static JSONObject getBuildInfo() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("SERIAL", Build.SERIAL);
        obj.put("VERSION-CODENAME", Build.VERSION.CODENAME);
        obj.put("VERSION-INCREMENTAL", Build.VERSION.INCREMENTAL);
        obj.put("VERSION-RELEASE", Build.VERSION.RELEASE);
        obj.put("VERSION-SDK-INT", Build.VERSION.SDK_INT);
        obj.put("BOARD", Build.BOARD);
        obj.put("BOOTLOADER", Build.BOOTLOADER);
        obj.put("BRAND", Build.BRAND);
        obj.put("DEVICE", Build.DEVICE);
        obj.put("DISPLAY", Build.DISPLAY);
        obj.put("FINGERPRINT", Build.FINGERPRINT);
        obj.put("HARDWARE", Build.HARDWARE);
        obj.put("HOST", Build.HOST);
        obj.put("ID", Build.ID);
        obj.put("MANUFACTURER", Build.MANUFACTURER);
        obj.put("MODEL", Build.MODEL);
        obj.put("PRODUCT", Build.PRODUCT);
        obj.put("TAGS", Build.TAGS);
        obj.put("TIME", Build.TIME);
        obj.put("TYPE", Build.TYPE);
        obj.put("USER", Build.USER);
        obj.put("ABI", Build.CPU_ABI);
        obj.put("ABI2", Build.CPU_ABI2);
        return obj;
    }

    /**
     * The checks run in order: enable flag, stored flag, then DID. The flag is set once the task
     * is queued, even if building the JSON threw or the request later fails, so this report is
     * never retried.
     */
    public static void reportBuildInfo(Context context) {
        if (!enabled) {
            return;
        }

        if (alreadyReported(context, KEY_BUILD_INFO)) {
            return;
        }

        if (!checkDeviceID(context)) {
            return;
        }

        try {
            JSONObject message = new JSONObject();
            message.put("SERIAL", Build.SERIAL);
            message.put("BUILD", getBuildInfo());
            Log.w(TAG, message.toString());
            Reporter.report("BUILD-INFO", message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setAlreadyReported(context, KEY_BUILD_INFO);
    }

    @SuppressLint("NewApi")
    private static JSONObject getEncoderInfo() throws JSONException {
        /* Collect all encoders */
        JSONObject obj = new JSONObject();

        int codecCount = MediaCodecList.getCodecCount();
        JSONArray encoders = new JSONArray();
        JSONArray decoders = new JSONArray();
        for (int i = 0; i < codecCount; i++) {
            JSONObject codec = new JSONObject();
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            codec.put("NAME", codecInfo.getName());
            codec.put("TYPE", (codecInfo.isEncoder() ? "ENCODER" : "DECODER"));
            JSONArray capabilitiesArray = new JSONArray();
            for (String type : codecInfo.getSupportedTypes()) {
                JSONObject cco = new JSONObject();
                cco.put("MIME-TYPE", type);
                try {
                    MediaCodecInfo.CodecCapabilities cc = codecInfo.getCapabilitiesForType(type);
                    JSONArray colorFormatArray = new JSONArray();
                    for (int cf : cc.colorFormats) {
                        colorFormatArray.put(cf);
                    }
                    // Each pair is followed by a comma, trailing comma included: levels (1,1) and
                    // (2,4) give "[1@1,2@4,]", and no levels give "[]".
                    StringBuilder builder = new StringBuilder("[");
                    for (MediaCodecInfo.CodecProfileLevel cpl : cc.profileLevels) {
                        builder.append(cpl.profile);
                        builder.append("@");
                        builder.append(cpl.level);
                        builder.append(",");
                    }
                    builder.append("]");
                    cco.put("COLOR-FORMATS", colorFormatArray);
                    cco.put("PROFILE-LEVEL", builder.toString());
                } catch (IllegalArgumentException iae) {
                    cco.put("COLOR-FORMATS", new JSONArray());
                    cco.put("PROFILE-LEVEL", "");
                    cco.put("EXCEPTION", iae.getClass().getName());
                }
                capabilitiesArray.put(cco);
            }
            codec.put("CAPABILITIES", capabilitiesArray);
            if (codecInfo.isEncoder()) {
                encoders.put(codec);
            } else {
                decoders.put(codec);
            }
        }

        obj.put("ENCODERS", encoders);
        obj.put("ENCODER-COUNT", encoders.length());
        return obj;
    }

    @SuppressLint("NewApi")
    public static void reportEncoderInfo(Context context) {
        if (!enabled) {
            return;
        }

        if (alreadyReported(context, KEY_ENCODER_INFO)) {
            return;
        }

        // MediaCodecList needs API 16. Returning here leaves the flag unset, so every later call
        // repeats this check.
        if (Build.VERSION.SDK_INT < VERSION_CODE_JELLY_BEAN) {
            return;
        }

        if (!checkDeviceID(context)) {
            return;
        }

        /* This goes into reportTask */
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Codec enumeration and JSON building happen on this worker thread. Any Throwable,
                // including a missing class on an older device, is printed and dropped.
                try {
                    JSONObject message = new JSONObject();
                    message.put("SERIAL", Build.SERIAL);
                    message.put("BUILD", getBuildInfo());
                    message.put("CODECS", getEncoderInfo());
                    Log.w(TAG, message.toString());
                    // Gives the worker thread a Looper before report creates the AsyncTask, so
                    // creating it does not fail on a thread that has none. loop() is never called
                    // afterwards.
                    Looper.prepare();
                    Reporter.report("ENCODER-INFO", message.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NoClassDefFoundError e) {
                    e.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }).start();

        // The flag is set right after the thread starts, before the message is built. A failure
        // inside the thread still counts as reported.
        setAlreadyReported(context, KEY_ENCODER_INFO);
    }
}
