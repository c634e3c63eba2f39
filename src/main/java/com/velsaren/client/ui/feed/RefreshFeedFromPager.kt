/*
 * Resets and reloads the feed, and clears the refreshing flag only once loadFeed returns.
 */
package com.velsaren.client.ui.feed

import androidx.compose.runtime.MutableState
import com.velsaren.client.data.Repository

suspend fun refreshFeedFromPager(repo: Repository, refreshing: MutableState<Boolean>) {
    repo.loadFeed(reset = true)
    refreshing.value = false
}
