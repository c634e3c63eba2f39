/*
 * Adapts a per-conversation content-type function into an index-based one; index must be valid for
 * items, or the lookup throws.
 */
package com.velsaren.client.ui.dm

import com.velsaren.client.data.Conversation

internal class ConversationItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Conversation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
