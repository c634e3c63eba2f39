/*
 * Carries an optional comment or error message; both default to null.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentResponse(val comment: Comment? = null, val error: String? = null)
