/*
 * Serializable holder for a count and an optional error, where a missing count defaults to zero.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class CountResponse(
    val count: Int = 0,
    val error: String? = null
)
