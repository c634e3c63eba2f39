/*
 * Click handler that launches a coroutine in the captured scope to call repository.toggleFollow
 * with the profile's id and false.
 */
package com.velsaren.client.ui.settings

import com.velsaren.client.data.PublicProfile
import com.velsaren.client.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsFollowToggleClick(
    private val scope: CoroutineScope,
    private val repository: Repository,
    private val profile: PublicProfile
) : Function0<Unit> {
    /**
     * Returns as soon as the coroutine is launched, without waiting for toggleFollow to finish.
     */
    override fun invoke() {
        scope.launch { repository.toggleFollow(profile.id, false) }
    }
}
