/*
 * Content type function that gives every item one null type.
 */
package com.velsaren.client.ui.detail

/** contentType 一律為 null。*/
private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
