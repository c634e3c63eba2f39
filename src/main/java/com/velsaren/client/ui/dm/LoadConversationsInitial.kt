/*
 * Passes its repository and the loading, error and conversation-list states unchanged to
 * loadConversations, and suspends until that call returns.
 */
package com.velsaren.client.ui.dm

import androidx.compose.runtime.MutableState

import com.velsaren.client.data.Conversation
import com.velsaren.client.data.Repository

/** Загрузка списка диалогов. */
internal suspend fun loadConversationsInitial(
    repo: Repository,
    loadingMutable: MutableState<Boolean>,
    errMut: MutableState<String?>,
    convsMutable: MutableState<List<Conversation>>,
) {
    loadConversations(repo, loadingMutable, errMut, convsMutable)
}
