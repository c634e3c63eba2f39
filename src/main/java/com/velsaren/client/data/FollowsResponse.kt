/*
 * Decoded follows reply: missing lists become empty, and a missing error stays null.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class FollowsResponse(
    val follows: List<String> = emptyList(),
    val following: List<String> = emptyList(),
    val error: String? = null
)
