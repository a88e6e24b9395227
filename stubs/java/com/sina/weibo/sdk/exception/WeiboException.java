/*
 * Stand-in for the Sina Weibo SDK (not available): the error a Weibo call reports.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
