/*
 * Decodes an error reply; both fields default to null when their JSON keys are absent.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String? = null,
    val ok: Boolean? = null,
)
