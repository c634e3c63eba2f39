package com.velsaren.client.data

import kotlinx.serialization.Serializable

/**
 * A feed page; `me` is the caller as the server sees it, null when absent.
 */
@Serializable
data class WorksResponse(
    val works: List<Work> = emptyList(),
    val me: Author? = null,
)
