/*
 * Serializable payload holding an optional token and Author; either stays null when the input
 * lacks it.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String? = null,
    val user: Author? = null
)
