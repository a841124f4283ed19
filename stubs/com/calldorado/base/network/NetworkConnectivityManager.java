package com.calldorado.base.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * Stand-in for the Calldorado ads SDK's connectivity watcher (the SDK is not served): reads and
 * follows the default network through Android's ConnectivityManager.
 */
public class NetworkConnectivityManager {

    public interface OnNetworkChangedListener {
        void onNetworkChanged(boolean available);
    }

    private final ConnectivityManager connectivityManager;

    public NetworkConnectivityManager(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkState currentState() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? NetworkState.AVAILABLE : NetworkState.UNAVAILABLE;
    }

    public void setOnNetworkChangedListener(OnNetworkChangedListener listener) {
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                listener.onNetworkChanged(true);
            }

            @Override
            public void onLost(Network network) {
                listener.onNetworkChanged(false);
            }
        });
    }
}
