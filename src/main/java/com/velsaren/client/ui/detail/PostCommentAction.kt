/*
 * Trims the typed comment and passes it, with all the screen's state holders, to postCommentText
 * for posting.
 */
package com.velsaren.client.ui.detail

import androidx.compose.runtime.MutableState
import com.velsaren.client.data.Comment
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work

internal suspend fun postCommentAction(
    repo: Repository,
    work: Work,
    commentInput: MutableState<String>,
    replyTo: MutableState<Comment?>,
    comments: MutableState<List<Comment>>,
    commentsLoading: MutableState<Boolean>,
    commentsErr: MutableState<String?>,
    postErr: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    // Only the sent copy is trimmed, and commentInput keeps the raw draft until a post succeeds.
    postCommentText(
        repo, work, commentInput.value.trim(), commentInput, replyTo, comments, commentsLoading, commentsErr, postErr, sending,
    )
}
