/*
 * Decodes a direct-message thread reply; every field has a default, so JSON missing any key still
 * decodes.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class DmThreadResponse(
    val peer: Conversation? = null,
    val messages: List<DmMessage> = emptyList(),
    val hasMore: Boolean = false,
    val error: String? = null,
)
