/*
 * Bundles the author screen's profile, flags, repository, callbacks and shared mutable states into
 * one object that can be passed wherever a LazyListScope builder lambda is expected. Invoking it
 * forwards everything to authorScreenLazyContent.
 */
package com.velsaren.client.ui.author

import androidx.compose.foundation.lazy.LazyListScope

import com.velsaren.client.data.PublicProfile
import com.velsaren.client.data.Work

class AuthorScreenLazyContent(
    private val profile: PublicProfile,
    private val isMe: Boolean,
    private val isFollowing: Boolean,
    private val repo: com.velsaren.client.data.Repository,
    private val onBack: () -> Unit,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val authorId: String,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val onOpenWork: (Work) -> Unit,
    private val errState: androidx.compose.runtime.MutableState<String?>,
    private val profileState: androidx.compose.runtime.MutableState<PublicProfile?>,
    private val hintState: androidx.compose.runtime.MutableState<String?>,
    private val onFollowToggle: (Boolean) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // The list scope is appended last and the other arguments keep the constructor's order;
        // swapping same-typed ones such as isMe and isFollowing would still compile.
        authorScreenLazyContent(profile, isMe, isFollowing, repo, onBack, coroutineScope, authorId, loading, onOpenWork, errState, profileState, hintState, onFollowToggle, listScope)
    }
}

/**
 * The list body of the author page from the split pieces: header, hint (only while set), works
 * heading and one row per work. The remaining arguments come from the captured screen state.
 */
internal fun authorScreenLazyContent(
    profile: PublicProfile,
    isMe: Boolean,
    isFollowing: Boolean,
    repo: com.velsaren.client.data.Repository,
    onBack: () -> Unit,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    authorId: String,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    onOpenWork: (Work) -> Unit,
    errState: androidx.compose.runtime.MutableState<String?>,
    profileState: androidx.compose.runtime.MutableState<PublicProfile?>,
    hintState: androidx.compose.runtime.MutableState<String?>,
    onFollowToggle: (Boolean) -> Unit,
    listScope: LazyListScope,
) {
    listScope.item { AuthorScreenProfileItem(profile, isMe)(this) }
    if (hintState.value != null) listScope.item { AuthorHintItem(hintState) }
    listScope.item { AuthorWorksHeaderItem(profile) }
    listScope.items(profile.works.size, key = { profile.works[it].id }) { i -> AuthorWorkItem(i, profile.works, onOpenWork) }
}
