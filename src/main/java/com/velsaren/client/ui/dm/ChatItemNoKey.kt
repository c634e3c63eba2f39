package com.velsaren.client.ui.dm

/**
 * A key function that always returns null, for chat items that need no explicit key.
 */
internal object ChatItemNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
