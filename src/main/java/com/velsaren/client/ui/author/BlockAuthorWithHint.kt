/*
 * Must run in a coroutine; the hint changes only after the block request returns.
 */
package com.velsaren.client.ui.author

import androidx.compose.runtime.MutableState
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.Repository

// Blocks the author and reports the outcome through the hint state.
internal suspend fun blockAuthorWithHint(repo: Repository, authorId: String, hint: MutableState<String>) {
    // Any Ok payload counts as success and is ignored; Err shows its own message.
    when (val result = repo.block(authorId)) {
        is ApiResult.Ok<*> -> hint.value = "已拉黑"
        is ApiResult.Err -> hint.value = result.message
    }
}
