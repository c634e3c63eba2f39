package com.velsaren.client.ui.dm

/**
 * A content-type function that always returns null, so all chat items share one content type.
 */
internal object ChatItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
