/*
 * Describes one work, with its code, author, tags, counts and optional fields, as an immutable
 * value that kotlinx.serialization can encode and decode.
 */
package com.velsaren.client.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so each field is optional when decoding, and missing fields become
 * empty strings, zero counts, an empty tag list or null.
 */
@Serializable

data class Work(

    val id: String = "",

    val title: String = "",

    val description: String = "",

    val author: Author = Author(),

    val tags: List<String> = emptyList(),

    val gradient: String? = null,

    val accent: String? = null,

    val license: String? = null,

    val code: String = "",

    val lang: String? = null,

    val demo: String? = null,

    val stats: Stats = Stats(),

    val views: Int = 0,

    val commentCount: Int = 0,

    val remixCount: Int = 0,

    val publishedAt: Long = 0,

    val takenDown: Boolean = false,

    val basedOn: BasedOn? = null,

    val prompt: String? = null,

)
