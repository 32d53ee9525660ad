package com.torvelin.mytour.utils

import android.net.ConnectivityManager
import android.net.Network

class NetworkState : ConnectivityManager.NetworkCallback() {
    private var isNetworkConnected = false
    private var curNetwork: Network? = null


    /**
     * Only the first instance created is the one the static query reads.
     */
    init {
        if (instance == null)
            instance = this
    }

    companion object {
        private var instance: NetworkState? = null
        fun isNetworkConnected() = instance?.isNetworkConnected ?: false
    }

    override fun onAvailable(network: Network) {
        isNetworkConnected = true
        curNetwork = network
    }

    override fun onLost(network: Network) {
        // Losing another network keeps the flag true; only losing the most recently available one
        // clears it.
        isNetworkConnected = curNetwork != network
    }
}
