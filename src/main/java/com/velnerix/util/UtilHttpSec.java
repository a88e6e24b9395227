/*
 * Adds signing parameters to outgoing requests and computes their signature. signParams fills an
 * OkParams with app id, API version, device hash and a millisecond timestamp, then signs the
 * resulting query string. fixUrlProtect does the same for a finished URL, appending only the keys
 * it lacks and using a formatted timestamp. Both hand the query to digMD5_params, which parses it
 * into key/value pairs, digests them in the order asSortedList gives with the app key appended,
 * and returns the hex string that becomes xsig.
 */
package com.velnerix.util;

import android.support.annotation.NonNull;

import com.velnerix.network.OkParams;
import com.velnerix.secure.base.UtilSec;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UtilHttpSec extends UtilSec {
    public static final String TAG = "UtilSec/http" ;

    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_VERSION = "1.0";

    private static final boolean gDbgV1 = false ;

    /**
     * Shared formatter producing a 17-digit stamp from year down to milliseconds; SimpleDateFormat
     * is not thread-safe, so callers format only while holding its lock.
     */
    public static final SimpleDateFormat gDFormat_stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS") ;

    /**
     *
     * @param params network param.
     * @return parameter completed.
     */
    public static @NonNull OkParams signParams(OkParams params) {
        //optional头中参数。。。
        params.put( "appid", APP_ID);
        params.put( "apiver", APP_VERSION);
        // The device hash here is built with a null session key, unlike fixUrlProtect, which
        // passes one.
        String strDevice = UtilSec.getHexString(UtilSec.digMD5_Dev(APP_ID, null));
        params.put( "device", strDevice);
        //必须头中参数：
        params.put( "timestamp", String.valueOf(System.currentTimeMillis()));
        //签名。
        String strXsig = digMD5_params(params.getStringParam(false), APP_ID);
        params.put( "xsig", strXsig);

        return params;
    }

    public static String digMD5_params( String strUrlParams, String strAppId) {
        String strXsig ;
        do {
            //////////////////////////////////////////////
            try {
                //计算签名。

                Map<String, String> mapHash = new HashMap<>();
                int iPos1 = 0 ;
                do {
                    // The last pair has no following '&', so the end of the string closes it; a
                    // trailing '&' simply ends the loop, and an empty string yields no pairs.
                    int iPos2 = strUrlParams.indexOf('&', iPos1);
                    if (iPos2 < 0)
                        iPos2 = strUrlParams.length();
                    String strParam = strUrlParams.substring(iPos1, iPos2);
                    iPos1 = iPos2 + 1 ;
                    int iPosVal = strParam.indexOf('=');
                    // Pieces without '=' are dropped, and a repeated key keeps only its last value
                    // because put overwrites the earlier one.
                    if (iPosVal >= 0) {
                        String strKey = strParam.substring(0, iPosVal);
                        String strVal = strParam.substring(iPosVal + 1, strParam.length());
                        {
                            mapHash.put(strKey, strVal);
                        }
                    }
                } while (iPos1 < strUrlParams.length());

                MessageDigest digMD5 = MessageDigest.getInstance("MD5");
                int iKeyNum = 0;
                List<String> keySorted = asSortedList(mapHash.keySet());
                for (String strKey : keySorted)
                {
                    String strVal = mapHash.get(strKey);
                        // Pairs are joined with '#', so "b=2&a=1" feeds "a=1#b=2" when the list is
                        // ascending, followed by "&" plus the app key; getBytes uses the platform
                        // default charset.
                        String s = (iKeyNum==0)? "" :"#" ;
                        digMD5.update( (s+strKey+"="+strVal).getBytes()) ;

                        iKeyNum++;
                }

                String cvn = "&"+new String(digMD5_appkey(strAppId, null));
                digMD5.update(cvn.getBytes());

                //计算得到结果
                byte[] digest = digMD5.digest();

                String strDig = getHexString(digest);

                return strDig;

            } catch(Exception e){
                // Any failure, such as no MD5 provider, is logged and yields null instead of a
                // signature.
                strXsig = null ;
                LogTools.e(TAG, e);
            }
        } while(false);

        return strXsig ;
    }

    /**
     * 重新修饰一个Url，添加或重设其中的签名等保护用参数。
     */
    public static String fixUrlProtect( String url, String strAppId, String strSesKey) {
        //尝试添加或重设保护的4个关键参数：
        try {
            int iPosSep = url.indexOf('?');
            if (iPosSep < 0) {
                return url;
            }
            String strUrlParams = url.substring(iPosSep + 1);

            String strOrigParams = strUrlParams;
            // Each key is tested as a substring of the original query, so keys already there keep
            // their values and only missing ones are appended.
            if (!strOrigParams.contains("appid=")) {
                strUrlParams += ("&appid=" + strAppId);
            }

            String strDevice = UtilSec.getHexString(UtilSec.digMD5_Dev(strAppId, strSesKey));
            if (!strOrigParams.contains("device=")) {
                strUrlParams += ("&device=" + strDevice);
            }

            String strTime;
            synchronized (gDFormat_stamp) {
                strTime = gDFormat_stamp.format(new Date(System.currentTimeMillis()));
            }
            if (!strOrigParams.contains("timestamp=")) {
                strUrlParams += ("&timestamp=" + strTime);
            }

            //签名。
            String strXsig = digMD5_params(strUrlParams, strAppId);

            strUrlParams = strUrlParams + ("&xsig=" + strXsig);

            return url.substring(0, iPosSep) + "?" + strUrlParams;
        } catch(Exception e){
            // On any failure the caller gets the original URL back unchanged.
            LogTools.e(TAG, e);
        }

        return url;
    }
}
