/*
 * Signs HTTP request parameters by adding identity fields and an "xsig" MD5 digest. The identity
 * fields are app id, API version, device digest and timestamp. signParams, fixUrlProtect and
 * fixPostParams each add the missing fields and then call digMD5_params. That method parses a
 * "k=v&k=v" string into a map, sorts the keys and hashes the "k=v" pairs joined by "#". It then
 * adds "&" and the app-key bytes. The device digest, app key, hex and sorting helpers come from
 * the UtilSec base. All three entry points take the identity fields from the same constants and
 * helpers.
 */
package com.velnerix.net;

import android.support.annotation.NonNull;
import android.util.Log;

import com.velnerix.network.OkParams;
import com.velnerix.secure.base.UtilSec;
import com.velnerix.util.LogTools;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UtilHttpSec extends UtilSec {

    public static final String TAG  = "UtilSec/http";

    private static final String APP_ID = "81020848";
    private static final String APP_VERSION = "1.0";

    private static final boolean gDbgV1 = false;

    /**
     * SimpleDateFormat is not thread-safe, so every use below synchronizes on this shared
     * instance. The pattern yields a 17-digit string of year through milliseconds.
     */
    public static final SimpleDateFormat gDFormat_stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    // build the sign params
    @NonNull
    public static OkParams signParams(OkParams params) {
        //prepare
        if (params == null) {
            // A null input gets a fresh params object, so the method never returns null.
            params = new OkParams();
        }

        //fill required fields
        String strDevice = getHexString(digMD5_Dev(APP_ID, null));
        // All identity fields are put before the digest is taken, so they are covered by xsig.
        params.put("appid", APP_ID);
        params.put("apiver", APP_VERSION);
        params.put("device", strDevice);
        // This timestamp is raw epoch milliseconds, unlike the formatted stamp that fixUrlProtect
        // and fixPostParams use.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));

        //dig xsig
        String strSuffix = APP_ID;
        // xsig is not yet present here, so the signature never covers itself. It is put only after
        // the digest is computed.
        String strUrlParams = params.getStringParam(false);
        String strXsig = digMD5_params(strUrlParams, strSuffix);

        //fill sign result
        params.put("xsig", strXsig);

        //ret
        return params;
    }

    /**
     * Returns the hex MD5 of the sorted params plus the app key, or null if anything throws (for
     * example a null strUrlParams). Example: "b=2&a=1" hashes "a=1#b=2" followed by "&" and the
     * app-key string.
     */
    public static String digMD5_params(String strUrlParams, String strAppId)
    {
        String strDig = null;
        try
        {
            // 1-parse the params to dict
            Map<String, String> mapHash = new HashMap<>();
            // On an empty string the single pass sees one empty segment and then stops, because 1
            // < 0 is false. A trailing "&" also ends the loop.
            int iPos1 = 0;
            do {
                int iPos2 = strUrlParams.indexOf('&', iPos1);
                if (iPos2 < 0)
                    iPos2 = strUrlParams.length();

                String strParam = strUrlParams.substring(iPos1, iPos2);
                iPos1 = iPos2 + 1;

                // Segments without "=" are dropped, and a repeated key keeps its last value.
                int iPosVal = strParam.indexOf('=');
                if (iPosVal >= 0) {
                    String strKey = strParam.substring(0, iPosVal);
                    // Everything after the first "=" is the value, undecoded: "a=b=c" gives key
                    // "a" with value "b=c".
                    String strVal = strParam.substring(iPosVal+1, strParam.length());
                    mapHash.put(strKey, strVal);
                }
            } while(iPos1 < strUrlParams.length());

            // 2-gen the key=val params str by sorting key
            MessageDigest digMD5 = MessageDigest.getInstance("MD5");
            int iKeyNum = 0;

            // Sorting makes the digest independent of the order in which params were supplied.
            List<String> keySorted = UtilSec.asSortedList(mapHash.keySet());
            for(String strKey : keySorted) {
                String strVal = mapHash.get(strKey);
                String strSep = "";
                // "#" goes before every pair except the first.
                if (iKeyNum > 0) {
                    strSep = "#";
                }
                // getBytes uses the platform default charset, so non-ASCII values hash by that
                // encoding.
                digMD5.update((strSep + strKey + "=" + strVal).getBytes());
                iKeyNum++;
            }

            // 3-gen the md5 with appkey
            String strSep = "&";
            digMD5.update((strSep + new String(digMD5_appkey(strAppId, null))).getBytes());
            // The 16-byte digest becomes a hex string.
            strDig = getHexString(digMD5.digest());
        }
        catch (Exception e)
        {
            LogTools.e(TAG, e);
        }
        return strDig;
    }

    /**
     * Adds appid, device and timestamp to the query when absent, then appends xsig. Returns the
     * url unchanged when it has no "?" or when any step throws.
     */
    public static  String fixUrlProtect(String url, String strAppId, String strSesKey) {
        //fill req str
        String strUrlProtect = null;

        try
        {
            //1-prepare
            int iPosSep = url.indexOf('?');
            if (iPosSep < 0) {
                return url;
            }
            String strUrlParams = url.substring(iPosSep+1);         // 1-get url params and without "?"
            String strOrigParams = strUrlParams;
            // The presence checks are plain substring matches on the original query string.
            if (!strOrigParams.contains("appid=")) {
                strUrlParams = strUrlParams + "&appid=" + strAppId;
            }

            //2-add other blocks
            String strDevice = getHexString(digMD5_Dev(strAppId, strSesKey));
            if (!strOrigParams.contains("device=")) {
                strUrlParams = strUrlParams + "&device=" + strDevice;
            }

            String strTime;
            // The stamp is formatted even when the query already carries a timestamp.
            synchronized (gDFormat_stamp) {
                strTime = gDFormat_stamp.format(new Date(System.currentTimeMillis()));
            }
            if (!strOrigParams.contains("timestamp=")) {
                strUrlParams = strUrlParams + "&timestamp=" + strTime;
            }

            //gen xsig
            String strSuffix = strAppId;
            // The digest covers the extended query, including any added fields. xsig is appended
            // after the digest is taken.
            String strXsig = digMD5_params(strUrlParams, strSuffix);
            strUrlParams += "&xsig=" + strXsig;

            //3-ret
            strUrlProtect = url.substring(0, iPosSep) + "?" + strUrlParams;
        }
        catch (Exception e)
        {
            LogTools.e(TAG, e);
        }

        if (strUrlProtect == null)
            strUrlProtect = url;

        return strUrlProtect;
    }

    /**
     * Fills missing fields into the caller's map and returns that same map; a null map returns
     * null.
     */
    public static  Map<String, String> fixPostParams(Map<String, String> mapParams, String strSesKey) {
        //1-base
        if (mapParams == null)
            return null;

        try
        {
            //prepare key block
            String strAppId = APP_ID;
            if (!mapParams.keySet().contains("appid")) {
                mapParams.put("appid", strAppId);
            }

            //device
            if (!mapParams.keySet().contains("device")) {
                String strDevice = getHexString(digMD5_Dev(strAppId, strSesKey));
                mapParams.put("device", strDevice);
            }

            //timestamp
            if (!mapParams.keySet().contains("timestamp")) {
                String strTime;
                synchronized (gDFormat_stamp) {
                    strTime = gDFormat_stamp.format(new Date(System.currentTimeMillis()));
                }
                mapParams.put("timestamp", strTime);
            }

            //apiver
            if (!mapParams.keySet().contains("apiver")) {
                mapParams.put("apiver", APP_VERSION);
            }

            //xsig
            if (!mapParams.keySet().contains("xsig")) {
                //gen raw string
                String strUrlParams = "";
                // Map iteration order does not matter here, because digMD5_params sorts the keys.
                // A value containing "&" or "=" is split by that parsing.
                for (String key : mapParams.keySet()) {
                    strUrlParams += "&" + key + "=" + mapParams.get(key);
                }
                // This drops the leading "&" from the first pair.
                if (strUrlParams.startsWith("&")) {
                    strUrlParams = strUrlParams.substring(1);
                }

                String strSuffix = strAppId;
                String strXsig = digMD5_params(strUrlParams, strSuffix);
                mapParams.put("xsig", strXsig);
            }
        }
        catch (Exception e)
        {
            // On an exception the map is returned as filled so far.
            Log.e(TAG, "fixPostParams Exception", e);
        }

        return mapParams;
    }

}
