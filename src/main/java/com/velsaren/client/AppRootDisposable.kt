/*
 * Unregisters the network callback from the ConnectivityManager when Compose disposes the effect
 * that returned this result.
 */
package com.velsaren.client

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

/** 清理断网监听 */
class AppRootDisposable(
    private val cm: ConnectivityManager,
    private val callback: AppRootNetworkCallback
) : DisposableEffectResult {

    override fun dispose() {
        cm.unregisterNetworkCallback(callback)
    }
}
