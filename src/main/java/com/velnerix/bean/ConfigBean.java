/*
 * Client configuration sent by the server. It covers identity, logging, floating-window display,
 * recording and clip-editing limits, live reconnection and video metadata settings.
 */
package com.velnerix.bean;

import com.velnerix.pojo.SRVideoMatadataConfigs;

import java.util.List;

public class ConfigBean {

    /**
     config:
     {
     "user_id": "1",
     "device_id": "1",
     "platform": "wx_ios_2.0",  如果是Android使用wx_android
     sdk;
     model;
     "logLevel": "trace",
     isShowFloat:1;是否显示悬浮窗1，显示 其他不显示
     floatPosition:0;悬浮窗 左/右 靠边
     isSupportRay:true false 开启 或否 视频射线
     });
     */

    public boolean useSWEncoder;
    public String game_id;
    public String user_id;
    public String device_id;
    public String platform;
    public String livemode;
    public String sdk;
    public String model;
    public String logLevel;
    /**
     * Per the field notes above, 1 shows the floating window and any other value hides it.
     */
    public int isShowFloat;
    public float floatPosition;
    /**
     * Per the field notes, this switches the video ray feature on or off.
     */
    public boolean isSupportRay;
    public boolean recordDisabled;
    public boolean uploadLog;
    public String logUploadUrl;
    public int miniVersion;
    public int verCode;
    public int ExpectedClipDurationSeconds;
    public int MinEditDurationSeconds;
    public int MaxEditDurationSeconds;
    public int MinimalClipDurationSeconds;
    public int recordingMaxTime;
    public int recordingMinTime;
    public int liveReconnectInterval;

    /**
     * The metadata settings come as two separate lists, matadataConfigs and liveMatadataConfigs.
     */
    public List<SRVideoMatadataConfigs> matadataConfigs;
    public List<SRVideoMatadataConfigs> liveMatadataConfigs;

}
