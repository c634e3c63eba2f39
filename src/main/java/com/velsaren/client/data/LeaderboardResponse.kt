package com.velsaren.client.data

import kotlinx.serialization.Serializable

/**
 * A response body without a works key decodes to an empty list.
 */
@Serializable
data class LeaderboardResponse(val works: List<Work> = emptyList())
