/*
 * Performs one follow or unfollow request, then updates the hint, the cached follower count (only
 * when the request succeeded) and the busy flag, in that order.
 */
package com.velsaren.client.ui.author

import com.velsaren.client.data.PublicProfile

import kotlin.ranges.coerceAtLeast

/**
 * Flips the follow state on the server, reports a failure through [hint] and, on success,
 * adjusts the shown follower count (never below zero).
 */
suspend fun toggleFollowAndUpdate(
    repo: com.velsaren.client.data.Repository,
    authorId: String,
    following: Boolean,
    hint: androidx.compose.runtime.MutableState<String?>,
    profileState: androidx.compose.runtime.MutableState<PublicProfile?>,
    busyFollow: androidx.compose.runtime.MutableState<Boolean>
) {
    // Requests the opposite of the current state, so true unfollows.
    val ok: Boolean = repo.toggleFollow(authorId, !following)
    if (!ok) {
        hint.value = if (following) "取关失败，请检查网络" else "关注失败，请检查网络"
    } else {
        hint.value = null
    }
    // A failed request leaves the count as it was. A null profile stays null. Example: unfollowing
    // with 0 followers gives 0 - 1 = -1, raised to 0.
    if (ok) profileState.value = profileState.value?.let { current ->
        current.copy(
            stats = current.stats.copy(
                followers = (current.stats.followers + (if (following) -1 else 1)).coerceAtLeast(0)
            )
        )
    }
    // Reset last, once the request and both state updates are done.
    busyFollow.value = false
}
