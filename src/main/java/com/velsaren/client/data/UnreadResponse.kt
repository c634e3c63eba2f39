package com.velsaren.client.data

import kotlinx.serialization.Serializable

/**
 * A body without an unread key decodes as zero.
 */
@Serializable
data class UnreadResponse(val unread: Int = 0)
