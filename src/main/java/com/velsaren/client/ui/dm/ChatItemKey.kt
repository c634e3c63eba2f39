package com.velsaren.client.ui.dm

import com.velsaren.client.data.DmMessage

/** Ключ элемента по его позиции в списке сообщений. */
internal class ChatItemKey(
    private val key: (Any?) -> Any,
    private val items: List<DmMessage>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, or this throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
