/*
 * Serializable wrapper holding an optional public profile or an error, both null when absent.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(
    val profile: PublicProfile? = null,
    val error: String? = null,
)
