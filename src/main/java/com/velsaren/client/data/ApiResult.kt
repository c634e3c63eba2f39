package com.velsaren.client.data

sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    /**
     * Nothing plus the out variance lets one Err stand for any result type; code defaults to 0.
     */
    data class Err(val message: String, val code: Int = 0) : ApiResult<Nothing>()
}

/** The value of an Ok, null for an Err. */
fun <T> ApiResult<T>.valueOrNull(): T? = (this as? ApiResult.Ok)?.value
