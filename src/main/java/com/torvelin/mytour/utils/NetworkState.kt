package com.torvelin.mytour.utils

import android.net.ConnectivityManager
import android.net.Network

class NetworkState : ConnectivityManager.NetworkCallback() {
    private var isNetworkConnected = false
    private var curNetwork: Network? = null


    /**
     * The latest instance created, the one the open MainActivity registers, is the one the static
     * query reads.
     */
    init {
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
        // Losing another network leaves the flag as it is; only losing the most recently available
        // one clears it.
        if (curNetwork == network) isNetworkConnected = false
    }
}
