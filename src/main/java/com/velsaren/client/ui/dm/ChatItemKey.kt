package com.velsaren.client.ui.dm

import com.velsaren.client.data.DmMessage

/** Ключ элемента по его позиции в списке сообщений. */
internal class ChatItemKey(
    private val key: (Any?) -> Any,
    private val items: List<DmMessage>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
