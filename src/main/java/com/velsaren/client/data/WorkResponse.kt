package com.velsaren.client.data

import kotlinx.serialization.Serializable

/**
 * A null or absent work means the work is gone.
 */
@Serializable
data class WorkResponse(val work: Work? = null)
