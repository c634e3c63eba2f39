/*
 * Adapts a per-message content-type function into an index-based one by looking up items[index]
 * first.
 */
package com.velsaren.client.ui.dm

import com.velsaren.client.data.DmMessage

internal class ChatItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<DmMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
