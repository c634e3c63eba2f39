package com.velsaren.client.ui.dm

/**
 * Holds the message text and send state captured when this is built; each invoke passes that same
 * text to sendTypedMessage, with the input state it clears and, on failure, restores.
 */
internal class SendTypedMessage(
    private val msgs: androidx.compose.runtime.snapshots.SnapshotStateList<com.velsaren.client.data.DmMessage>,
    private val text: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val sending: androidx.compose.runtime.MutableState<Boolean>,
    private val sendErr: androidx.compose.runtime.MutableState<String?>,
    private val sent: androidx.compose.runtime.MutableState<Boolean>,
    private val scrollToEnd: androidx.compose.runtime.MutableState<Boolean>,
    private val repo: com.velsaren.client.data.Repository,
    private val peerId: String,
    private val input: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() = sendTypedMessage(msgs, text, scope, sending, sendErr, sent, scrollToEnd, repo, peerId, input)
}
