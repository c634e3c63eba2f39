/*
 * Shared function object that maps any item, null included, to a null key.
 */
package com.velsaren.client.ui.author

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
