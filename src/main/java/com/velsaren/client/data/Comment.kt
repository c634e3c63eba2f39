/*
 * Serializable comment model; replies nest recursively through child Comment lists.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults, so absent JSON keys still decode.
 */
@Serializable
data class Comment(
    val id: String = "",
    val workId: String = "",
    val author: Author = Author(),
    val text: String = "",
    val createdAt: Long = 0,
    val parentId: String? = null,
    val replyTo: String? = null,
    val seed: Boolean = false,
    val children: List<Comment> = emptyList(),
)
