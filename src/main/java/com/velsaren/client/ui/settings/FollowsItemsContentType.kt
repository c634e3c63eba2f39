/*
 * Maps a list index to the content type that the contentType lambda gives for the item at that
 * index.
 */
package com.velsaren.client.ui.settings

internal class FollowsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Looks up items[index] first, so an index outside the list throws from List.get before
     * contentType runs.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
