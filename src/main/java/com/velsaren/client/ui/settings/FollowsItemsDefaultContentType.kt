/*
 * Default content-type function that returns null for every item, whatever the item is.
 */
package com.velsaren.client.ui.settings

internal object FollowsItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
