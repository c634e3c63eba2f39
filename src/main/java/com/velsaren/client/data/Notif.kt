package com.velsaren.client.data

import kotlinx.serialization.Serializable

/**
 * One notification（type: like / comment / dm / follow / fav…；createdAt 为毫秒）。
 */
@Serializable
data class Notif(
    val id: String = "",
    val type: String = "",
    val fromUserId: String? = null,
    val fromName: String? = null,
    val workId: String? = null,
    val text: String = "",
    val createdAt: Long = 0L,
    val read: Boolean = false,
)
