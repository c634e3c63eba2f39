/*
 * Bundles the author screen's profile, flags, repository, callbacks and shared mutable states into
 * one object that can be passed wherever a LazyListScope builder lambda is expected. Invoking it
 * forwards everything to authorScreenLazyContent.
 */
package com.velsaren.client.ui.author

import androidx.compose.foundation.lazy.LazyListScope

import com.velsaren.client.data.PublicProfile

class AuthorScreenLazyContent(
    private val profile: PublicProfile,
    private val isMe: Boolean,
    private val isFollowing: Boolean,
    private val repo: com.velsaren.client.data.Repository,
    private val onBack: () -> Unit,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val authorId: String,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val onRepoClick: (com.velsaren.client.data.RepoSummary) -> Unit,
    private val errState: androidx.compose.runtime.MutableState<String?>,
    private val profileState: androidx.compose.runtime.MutableState<PublicProfile?>,
    private val hintState: androidx.compose.runtime.MutableState<String?>,
    private val onFollowToggle: (Boolean) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // The list scope is appended last and the other arguments keep the constructor's order;
        // swapping same-typed ones such as isMe and isFollowing would still compile.
        authorScreenLazyContent(profile, isMe, isFollowing, repo, onBack, coroutineScope, authorId, loading, onRepoClick, errState, profileState, hintState, onFollowToggle, listScope)
    }
}
