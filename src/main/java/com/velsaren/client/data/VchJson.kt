package com.velsaren.client.data

import kotlinx.serialization.json.Json

/** The one Json every decode uses: unknown keys are skipped, a null for a non-null field takes its default. */
val vchJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
}
