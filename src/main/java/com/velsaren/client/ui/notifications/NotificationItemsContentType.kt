package com.velsaren.client.ui.notifications

// Maps a list index to the content type of the item at that index
class NotificationItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Throws if the index is outside the items list, like the key lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
