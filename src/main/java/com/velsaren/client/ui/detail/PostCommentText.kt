/*
 * Posts a comment for a work. Success clears the draft and reply target, then appends or reloads
 * the comments. Failure stores the message in postErr.
 */
package com.velsaren.client.ui.detail

import androidx.compose.runtime.MutableState
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.Comment
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work

internal suspend fun postCommentText(
    repo: Repository,
    work: Work,
    text: String,
    commentInput: MutableState<String>,
    replyTo: MutableState<Comment?>,
    comments: MutableState<List<Comment>>,
    commentsLoading: MutableState<Boolean>,
    commentsErr: MutableState<String?>,
    postErr: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    // A null replyTo sends no parent id, which makes a top-level comment.
    when (val result = repo.api.postComment(work.id, text, replyTo.value?.id)) {
        is ApiResult.Ok -> {
            commentInput.value = ""
            replyTo.value = null
            // 伺服器未回傳新留言、或新留言是回覆（須排在其根留言之下）時改為重新載入整個列表
            result.value?.takeIf { it.parentId == null }?.let { comments.value = comments.value + it }
                ?: reload(repo, work, commentsLoading, comments, commentsErr)
        }

        is ApiResult.Err -> postErr.value = result.message
    }
    // Runs after either branch, including any reload, so sending is cleared last.
    sending.value = false
}
