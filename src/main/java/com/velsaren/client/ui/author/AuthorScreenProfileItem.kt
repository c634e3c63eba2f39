/*
 * Holds a profile and the isMe flag so a lazy list item can draw ProfileHeader; the item scope
 * argument goes unused.
 */
package com.velsaren.client.ui.author

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.velsaren.client.data.PublicProfile

class AuthorScreenProfileItem(
    private val profile: PublicProfile,
    private val isMe: Boolean
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        ProfileHeader(profile, isMe)
    }
}
