/*
 * Serializable search payload; each field defaults to empty or null when missing.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val works: List<Work> = emptyList(),
    val hot: List<String> = emptyList(),
    val error: String? = null
)
