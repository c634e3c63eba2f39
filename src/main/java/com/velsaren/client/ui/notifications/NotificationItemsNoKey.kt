package com.velsaren.client.ui.notifications

/**
 * Key function that always yields null for any item.
 */
val NotificationItemsNoKey: (Any?) -> Nothing? = { null }
