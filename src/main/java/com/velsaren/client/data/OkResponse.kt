/*
 * Serializable result carrying a success flag that is false when absent, plus an optional error.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(
    val ok: Boolean = false,
    val error: String? = null,
)
