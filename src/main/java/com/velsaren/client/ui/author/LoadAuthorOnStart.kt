/*
 * Entry point for the first load of an author profile; it passes the repository, id and loading,
 * error and profile states unchanged to loadAuthor.
 */
package com.velsaren.client.ui.author

import com.velsaren.client.data.PublicProfile

suspend fun loadAuthorOnStart(
    repo: com.velsaren.client.data.Repository,
    authorId: String,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String?>,
    profile: androidx.compose.runtime.MutableState<PublicProfile?>
) = loadAuthor(repo, authorId, loading, err, profile)
