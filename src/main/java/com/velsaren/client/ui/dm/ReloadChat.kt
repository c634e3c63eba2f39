package com.velsaren.client.ui.dm

/**
 * Holds the state the latest-page load needs, so the no-argument call can pass all of it to
 * reloadChat unchanged.
 */
internal class ReloadChat(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repo: com.velsaren.client.data.Repository,
    private val peerId: String,
    private val msgs: androidx.compose.runtime.snapshots.SnapshotStateList<com.velsaren.client.data.DmMessage>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val err: androidx.compose.runtime.MutableState<String?>,
    private val hasMore: androidx.compose.runtime.MutableState<Boolean>,
    private val scrollToEnd: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = reloadChat(scope, repo, peerId, msgs, loading, err, hasMore, scrollToEnd)
}
