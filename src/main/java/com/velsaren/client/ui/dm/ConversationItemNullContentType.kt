package com.velsaren.client.ui.dm

/**
 * A content-type function that always returns null, so all conversation items share one content type.
 */
internal object ConversationItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
