/*
 * Fetches a user's public profile, turning any non-Ok API result into null so callers can skip it.
 */
package com.velsaren.client.ui.settings

import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.PublicProfile
import com.velsaren.client.data.Repository

internal suspend fun loadFollowProfile(repo: Repository, userId: String): PublicProfile? =
    when (val r = repo.api.profile(userId)) {
        is ApiResult.Ok -> r.value
        else -> null
    }
