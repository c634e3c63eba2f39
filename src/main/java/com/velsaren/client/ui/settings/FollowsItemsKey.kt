/*
 * Maps a list index to the key that the key lambda derives from the item at that index.
 */
package com.velsaren.client.ui.settings

internal class FollowsItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // The result must be non-null, and an out-of-range index throws before key is called.
        return key(items[index])
    }
}
