package com.velsaren.client.ui.dm

import com.velsaren.client.data.Conversation

internal class ConversationItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Conversation>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, or this throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
