package com.velsaren.client.ui.dm

/**
 * A key function that always returns null, for conversation items that need no explicit key.
 */
internal object ConversationItemNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
