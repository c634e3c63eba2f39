/*
 * Serializable id and title pair; fields absent from input decode as empty strings.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class BasedOn(
    val id: String = "",
    val title: String = ""
)
