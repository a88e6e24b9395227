/*
 * Stand-in for the Sina Weibo SDK (not available): what a shared media object carries.
 */
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
    public String identify;
    public String title;
    public String description;
    public String schema;
    public String actionUrl;
    public byte[] thumbData;
}
