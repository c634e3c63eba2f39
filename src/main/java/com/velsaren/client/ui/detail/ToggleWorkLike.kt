/*
 * Suspending pass-through that asks the repository to toggle the like on a work.
 */
package com.velsaren.client.ui.detail

import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work

internal suspend fun toggleWorkLike(repo: Repository, work: Work) {
    repo.toggleLike(work)
}
