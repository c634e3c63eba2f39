/*
 * Binds one conversation to onOpenChat as a no-argument action that passes c on every invoke.
 */
package com.velsaren.client.ui.dm

import com.velsaren.client.data.Conversation

internal class OpenConversationAction(
    private val onOpenChat: (Conversation) -> Unit,
    private val c: Conversation,
) : () -> Unit {
    override fun invoke() {
        onOpenChat(c)
    }
}
