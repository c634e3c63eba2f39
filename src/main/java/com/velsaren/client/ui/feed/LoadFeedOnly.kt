/*
 * Reloads the feed from scratch, with no refresh indicator to clear.
 */
package com.velsaren.client.ui.feed

import com.velsaren.client.data.Repository

suspend fun loadFeedOnly(repo: Repository) {
    repo.loadFeed(reset = true)
}
