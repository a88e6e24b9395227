/*
 * Reply envelope whose data holds the client ConfigBean.
 */
package com.velnerix.bean;

public class ConfigBeanResponse extends BaseResponse {

    public ConfigBean data;
}
