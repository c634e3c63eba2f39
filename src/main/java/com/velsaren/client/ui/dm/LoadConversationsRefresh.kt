/*
 * Forwards the same four arguments, in the same order, to loadConversations, so it does exactly
 * what loadConversationsInitial does.
 */
package com.velsaren.client.ui.dm

import androidx.compose.runtime.MutableState

import com.velsaren.client.data.Conversation
import com.velsaren.client.data.Repository

/** Загрузка списка диалогов. */
internal suspend fun loadConversationsRefresh(
    repo: Repository,
    loadingMutable: MutableState<Boolean>,
    errMut: MutableState<String?>,
    convsMutable: MutableState<List<Conversation>>,
) {
    loadConversations(repo, loadingMutable, errMut, convsMutable)
}
