package com.velsaren.client.data

import kotlinx.serialization.Serializable

/**
 * Direct chat message（`from` = 发送方，`text` 为正文）。
 */
@Serializable
data class DmMessage(
  val id: String = "",
  val from: String = "",
  val text: String = "",
  val image: String? = null,
  val createdAt: Long = 0L,
)
