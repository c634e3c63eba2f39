/*
 * Carries a send reply: either the stored DmMessage or an error string.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so absent JSON keys still decode.
 */
@Serializable
data class DmSendResponse(
  val message: DmMessage? = null,
  val error: String? = null,
)
