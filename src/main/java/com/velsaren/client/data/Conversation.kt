/*
 * Serializable summary of a conversation with a peer; every field has a default, so absent keys
 * still decode.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

@Serializable
data class Conversation(
    val peerId: String = "",
    val peerName: String = "",
    val peerColor: String = "#A99563",
    val peerAvatar: String = "",
    val lastAt: Long = 0,
    val lastText: String = "",
    val unread: Int = 0,
)
