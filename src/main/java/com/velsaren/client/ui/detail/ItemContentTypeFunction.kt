/*
 * Adapts a per-item content type function into the index-based form that lazy list items expect.
 */
package com.velsaren.client.ui.detail

/** items(contentType) 用的 contentType extractor：index -> contentType(items[index])。*/
private class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
