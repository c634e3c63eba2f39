/*
 * Runs one server health call and writes the result into two caller-owned states; on success,
 * healthText also shows the API base address.
 */
package com.velsaren.client.ui.settings

import androidx.compose.runtime.MutableState

import com.velsaren.client.data.Repository

internal class HealthCheck(
    private val repo: Repository,
    private val healthText: MutableState<String?>,
    private val busyHealth: MutableState<Boolean>,
) {
    suspend fun check() {
        val ok = repo.api.health()
        healthText.value = if (ok) "✅ 服务器正常（${repo.api.base}）" else "❌ 无法连接服务器"
        busyHealth.value = false
    }
}
