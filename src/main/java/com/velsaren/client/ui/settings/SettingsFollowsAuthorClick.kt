/*
 * Click handler that passes the captured profile's id to onOpenAuthor each time it is invoked.
 */
package com.velsaren.client.ui.settings

import com.velsaren.client.data.PublicProfile

internal class SettingsFollowsAuthorClick(
    private val onOpenAuthor: (String) -> Unit,
    private val profile: PublicProfile
) : Function0<Unit> {
    override fun invoke() {
        onOpenAuthor(profile.id)
    }
}
