/*
 * Reloads the feed from its start, then clears the caller's refreshing flag.
 */
package com.velsaren.client.ui.feed

import androidx.compose.runtime.MutableState
import com.velsaren.client.data.Repository

suspend fun refreshFeed(repo: Repository, refreshing: MutableState<Boolean>) {
    repo.loadFeed(reset = true)
    refreshing.value = false
}
