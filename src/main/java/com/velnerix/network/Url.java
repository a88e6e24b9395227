package com.velnerix.network;

/**
 * Backend paths; HttpManager prefixes them with the entry point.
 */
public class Url {
    public static final String COMMENT_DELETE = "/comments/delete";
}
