/*
 * Heart display value made of a color int and a rotation angle. It converts to and from a JSON
 * object with the keys color and rotation.
 */
package com.velnerix.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBean {

    //color 十进制 rotation 可以控制角度
    public int color;
    public float rotation = 0.0f;

    public HeartBean(int color, float rotation) {
        this.color = color;
        this.rotation = rotation;
    }

    public HeartBean() {
    }

    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("color", color);
            jsonObject.put("rotation", rotation);
        }catch (JSONException e){
            // A NaN or infinite rotation makes put throw. The error is printed and the object is
            // returned holding only color.
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void fromJson(JSONObject jsonObject){
        // Missing keys give 0 for color and NaN for rotation, because optDouble defaults to NaN.
        color = jsonObject.optInt("color");
        rotation = (float)jsonObject.optDouble("rotation");
    }

}
