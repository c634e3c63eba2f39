/*
 * Serializable wrapper for a Comment list; the empty default lets decoding succeed when the key is
 * absent.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentsResponse(val comments: List<Comment> = emptyList())
