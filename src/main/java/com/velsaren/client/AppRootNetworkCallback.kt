/*
 * Keeps a Compose offline flag in step with connectivity callbacks, clearing it whenever any
 * network becomes available.
 */
package com.velsaren.client

import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.MutableState

/** 网络回调 */
class AppRootNetworkCallback(
    private val isOfflineState: MutableState<Boolean>,
    private val cm: ConnectivityManager
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        isOfflineState.value = false
    }

    override fun onLost(network: Network) {
        // Losing one network need not mean being offline, so the flag is set only when no active
        // network remains.
        val hasActive = cm.activeNetwork != null
        isOfflineState.value = !hasActive
    }
}
