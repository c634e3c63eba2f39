package com.velsaren.client.ui.dm

/**
 * Holds the chat list's state for use as a LazyListScope builder; each invoke hands it and the
 * given listScope to chatListContent.
 */
internal class ChatListContent(
    private val msgs: androidx.compose.runtime.snapshots.SnapshotStateList<com.velsaren.client.data.DmMessage>,
    private val hasMore: androidx.compose.runtime.MutableState<Boolean>,
    private val loadingOlder: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repo: com.velsaren.client.data.Repository,
    private val peerId: String,
    private val olderErr: androidx.compose.runtime.MutableState<String?>,
    private val olderErrText: String,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(listScope: androidx.compose.foundation.lazy.LazyListScope) =
        chatListContent(msgs, hasMore, loadingOlder, scope, repo, peerId, olderErr, olderErrText, listScope)
}
