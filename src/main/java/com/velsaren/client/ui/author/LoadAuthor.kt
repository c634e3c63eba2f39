/*
 * Loads an author's public profile into the caller's state holders, as AuthorScreen's load() does:
 * on failure the previous profile is kept and only err changes.
 */
package com.velsaren.client.ui.author

import androidx.compose.runtime.MutableState
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.PublicProfile
import com.velsaren.client.data.Repository

internal suspend fun loadAuthor(
    repo: Repository,
    authorId: String,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    profile: MutableState<PublicProfile?>,
) {
    loading.value = true; err.value = null
    when (val r = repo.api.profile(authorId)) {
        is ApiResult.Ok -> profile.value = r.value
        is ApiResult.Err -> err.value = r.message
    }
    loading.value = false
}
