package com.velsaren.client.data

import kotlinx.serialization.Serializable

/**
 * A body without a user key decodes to null.
 */
@Serializable
data class MeResponse(val user: Author? = null)
