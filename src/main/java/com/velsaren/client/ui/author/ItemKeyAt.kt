/*
 * Turns a list index into the key of the work at that position in items.
 */
package com.velsaren.client.ui.author

import com.velsaren.client.data.Work

private class ItemKeyAt(
    private val key: (Work) -> Any,
    private val items: List<Work>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
