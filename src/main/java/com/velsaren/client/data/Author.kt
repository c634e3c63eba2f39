/*
 * Serializable author record whose defaults let decoding proceed without keys; for example, a
 * missing color becomes "#B85450".
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class Author(
    val id: String = "",
    val name: String = "",
    val color: String = "#B85450",
    val bio: String? = null,
    val role: String? = null,
    val joinedAt: Long = 0L
)
