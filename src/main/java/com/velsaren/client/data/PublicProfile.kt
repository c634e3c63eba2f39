/*
 * Holds a user's public profile for kotlinx serialization; defaults fill absent fields, and
 * toAuthor turns the profile into an Author.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicProfile(
    val id: String = "",
    val name: String = "",
    val color: String = "#B85450",
    val bio: String = "",
    val role: String = "user",
    val joinedAt: Long = 0,
    val stats: ProfileStats = ProfileStats(),
    val badges: List<Badge> = emptyList(),
    val works: List<Work> = emptyList(),
) {
    /**
     * Only identity and display fields are copied, so stats, badges and works are dropped.
     */
    fun toAuthor() = Author(id = id, name = name, color = color, bio = bio, role = role, joinedAt = joinedAt)
}
