/*
 * Represents one message from a live-video WebSocket channel, and opens or closes that channel.
 * fromJson reads a type string and fills one payload field of WSNotificationData to match it: a
 * danmu, an online count, a state string, a gift or an audio entry. connect and disconnect go
 * through the WebSocketManager singleton, adding the listener before connecting and removing it
 * before disconnecting.
 */
package com.velnerix.bean;

import com.velnerix.manager.HttpManager;
import com.velnerix.manager.WebSocketManager;
import com.velnerix.websocket.MagicWebSocketConnectListener;

import org.json.JSONObject;

public class WSNotification {
    private static final String TAG = "WSNotification";

    /**
     * Known values for the state payload of a state message.
     */
    public static final String Live_State_Prepare = "prepare";
    public static final String Live_State_Live = "live";
    public static final String Live_State_Finish = "finish";
    public static final String Live_State_Offline = "offline";

    public static final String TYPE_COUNT = "online";
    public static final String TYPE_DANMU = "danmu";
    public static final String TYPE_STATE = "state";
    public static final String TYPE_GIFT = "gift";
    public static final String TYPE_AUDIO = "audio";

    public String type;
    public WSNotificationData data;

    public WSNotification(){

    }

    /**
     * Builds a danmu message locally, with only the danmu field set.
     */
    public WSNotification(String type,LiveDanMu danmu){
        this.type = type;
        this.data = new WSNotificationData();
        this.data.danmu = danmu;
    }

    public WSNotification(JSONObject data){
        fromJson(data);
    }

    public void fromJson(JSONObject d){
        // A missing type defaults to danmu, so an untyped message is parsed as one.
        this.type = d.optString("type", "danmu");

        this.data = new WSNotificationData();

        // Danmu, online and state match regardless of case, while gift and audio need an exact
        // match. An unknown type leaves every payload field at its default. Object payloads are
        // handed to each bean's parser as JSON text.
        if(type.equalsIgnoreCase(TYPE_DANMU)){
            this.data.danmu = LiveDanMu.parseLiveDanmu(d.optJSONObject("data").toString());

        }else if(type.equalsIgnoreCase(TYPE_COUNT)){
            // For online messages the data value is a number, and a missing value gives 0.
            this.data.count = d.optInt("data",0);
        }else if(type.equalsIgnoreCase(TYPE_STATE)){
            this.data.state = d.optString("data");
        }else if(TYPE_GIFT.equals(type)){
            this.data.gift = LiveGiftBean.parseGiftBean(d.optJSONObject("data").toString());
        }else if(TYPE_AUDIO.equals(type)){
            this.data.audio = LiveAudioBean.parseAudioBean(d.optJSONObject("data").toString());
        }
    }

    public class WSNotificationData{
        public String state;
        public int count;
        public LiveDanMu danmu;
        public LiveGiftBean gift;
        public LiveAudioBean audio;
    }


    public static void connect(String event_id,MagicWebSocketConnectListener listener) {
        // Event id 42 yields the sDanmu base followed by /notify/ws/videos/42.
        String url = String.format(HttpManager.sDanmu + "/notify/ws/videos/%s", event_id);
        WebSocketManager.getInstance()
                .addListener(listener)
                .connect(url, true);
    }

    /**
     * Unregisters the listener first, then disconnects the shared manager with false, where
     * connect passes true.
     */
    public static void disconnect(MagicWebSocketConnectListener listener) {
        WebSocketManager.getInstance()
                .removeListener(listener)
                .disconnect(false);
    }

}
