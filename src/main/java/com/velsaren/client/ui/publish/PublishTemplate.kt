/*
 * Serializable record of one publish template's id, display text, emoji and page code.
 */
package com.velsaren.client.ui.publish

import kotlinx.serialization.Serializable

@Serializable
data class PublishTemplate(val id: String, val name: String, val desc: String, val emoji: String, val code: String)
