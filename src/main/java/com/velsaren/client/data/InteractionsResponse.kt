/*
 * Decoded interactions reply; each list defaults to empty when its key is missing.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class InteractionsResponse(
    val liked: List<String> = emptyList(),
    val favorited: List<String> = emptyList()
)
