/*
 * Shared function object that maps any item, null included, to a null content type.
 */
package com.velsaren.client.ui.author

private object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
