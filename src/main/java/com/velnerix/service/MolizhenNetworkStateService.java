/*
 * Turns connectivity broadcasts into NetworkStateEvents on the default EventBus for as long as
 * this started service lives: the receiver is registered in onCreate and removed in onDestroy, and
 * getState reduces the active network to one of three states.
 */
package com.velnerix.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.velnerix.bean.event.NetworkStateEvent;
import com.velnerix.bean.event.NetworkStateEvent.NetworkState;

import org.greenrobot.eventbus.EventBus;

/**
 * Watches the connectivity changes and posts each as a NetworkStateEvent.
 */
public class MolizhenNetworkStateService extends Service {

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EventBus.getDefault().post(new NetworkStateEvent(getState(context)));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Each change of the active network, including its loss, arrives as this broadcast.
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static NetworkState getState(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network and one that is still connecting both report NoNetwork.
        if (info == null || !info.isConnected()) {
            return NetworkState.NoNetwork;
        }
        // Any connected type other than Wi-Fi counts as Mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.Wifi : NetworkState.Mobile;
    }
}
