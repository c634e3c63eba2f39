/*
 * Turns a list index into the content type of the work at that position in items; the type may be
 * null.
 */
package com.velsaren.client.ui.author

import com.velsaren.client.data.Work

private class ItemContentTypeAt(
    private val contentType: (Work) -> Any?,
    private val items: List<Work>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
