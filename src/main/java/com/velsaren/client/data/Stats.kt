/*
 * Serializable counts of likes, favorites, forks and shares, each defaulting to zero.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class Stats(
    val likes: Int = 0,
    val favorites: Int = 0,
    val forks: Int = 0,
    val shares: Int = 0
)
