/*
 * Wraps the current network connection state, one of three enum values: no network, Wi-Fi or
 * mobile.
 */
package com.velnerix.bean.event;

import com.velnerix.bean.event.base.BaseEvent;

/**
 * 网络连接状态Event
 */
public class NetworkStateEvent extends BaseEvent {
    /**
     * Set only by the constructor, which stores the passed value as is, null included.
     */
    public NetworkState state;

    public NetworkStateEvent(NetworkState state) {
        this.state = state;
    }

    public enum NetworkState {
        /**
         * 无网络
         */
        NoNetwork,
        /**
         * Wi-Fi
         */
        Wifi,
        /**
         * 移动网络（2/3/4g）
         */
        Mobile
    }
}
