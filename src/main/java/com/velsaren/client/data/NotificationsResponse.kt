package com.velsaren.client.data

import kotlinx.serialization.Serializable

/**
 * Absent keys decode as an empty list and zero unread.
 */
@Serializable
data class NotificationsResponse(
    val notifications: List<Notif> = emptyList(),
    val unread: Int = 0,
)
