/*
 * Entry point for retrying a failed author load; it repeats the same loadAuthor call as the
 * startup path with identical arguments.
 */
package com.velsaren.client.ui.author

import com.velsaren.client.data.PublicProfile

suspend fun loadAuthorOnRetry(
    repo: com.velsaren.client.data.Repository,
    authorId: String,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String?>,
    profile: androidx.compose.runtime.MutableState<PublicProfile?>
) = loadAuthor(repo, authorId, loading, err, profile)
