package com.velsaren.client.ui.notifications

/**
 * Content type function that always yields null for any item.
 */
val NotificationItemsContentTypeDefault: (Any?) -> Nothing? = { null }
