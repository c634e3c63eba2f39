/*
 * Serializable holder for a conversation list and an optional error, defaulting to empty list and
 * null when absent.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class ConversationsResponse(
    val conversations: List<Conversation> = emptyList(),
    val error: String? = null
)
