/*
 * Logs out through the repository; run must be called from a coroutine.
 */
package com.velsaren.client.ui.profile

import com.velsaren.client.data.Repository

private class LogoutAction(private val repo: Repository) {
  suspend fun run() { repo.logout() }
}
