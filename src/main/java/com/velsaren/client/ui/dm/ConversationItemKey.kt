package com.velsaren.client.ui.dm

import com.velsaren.client.data.Conversation

internal class ConversationItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Conversation>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
