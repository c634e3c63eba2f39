/*
 * Runs the repository's logout as a suspend call, so callers need a coroutine.
 */
package com.velsaren.client.ui.settings

import com.velsaren.client.data.Repository

internal class SettingsScreenLogoutAction(
  private val repository: Repository
) {
  internal suspend fun run() {
    repository.logout()
  }
}
