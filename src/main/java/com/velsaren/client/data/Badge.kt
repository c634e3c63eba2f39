/*
 * Serializable badge record whose fields fall back to empty strings when absent from input.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class Badge(
    val id: String = "",
    val name: String = "",
    val icon: String = "",
    val desc: String = ""
)
