/*
 * Lists sign-in platforms; the QQ and Weibo helpers pass qq and weibo.
 */
package com.velnerix.enums;

/**
 * 认证平台类型
 */
public enum AuthPlatform {
    none,
    phone,
    weixin,
    qq,
    weibo
}
