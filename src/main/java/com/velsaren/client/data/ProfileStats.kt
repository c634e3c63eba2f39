/*
 * Serializable profile counters, each of which decodes to zero when its field is absent.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileStats(
    val works: Int = 0,
    val followers: Int = 0,
    val following: Int = 0,
    val likes: Int = 0,
)
