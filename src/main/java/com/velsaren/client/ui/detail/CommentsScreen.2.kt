package com.velsaren.client.ui.detail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.Comment
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import kotlinx.coroutines.launch

@Composable
fun CommentsScreen(
    repo: Repository,
    work: Work,
    onBack: () -> Unit,
    onLogin: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Starts false, so the empty state shows until reload first runs.
    var loading by remember { mutableStateOf(false) }
    var comments by remember { mutableStateOf<List<Comment>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var draft by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<Comment?>(null) }
    var posting by remember { mutableStateOf(false) }
    var postError by remember { mutableStateOf<String?>(null) }

    suspend fun reload() {
        loading = true
        when (val r = repo.api.comments(work.id)) {
            is ApiResult.Ok -> {
                comments = r.value
                error = null
            }

            is ApiResult.Err -> error = r.message
        }
        // Cleared after either outcome; on Err the previous comments are kept and the error item
        // hides them.
        loading = false
    }

    // Preview and header always come first; then exactly one of loading, error, empty or the comment rows.
    val listContent: LazyListScope.() -> Unit = {
        item(key = "work-preview") { WorkPreview(repo, work, scope, onLogin) }
        item(key = "comments-header") { Text("Comments (${comments.size})") }
        if (loading) {
            item(key = "loading") { CircularProgressIndicator() }
        } else if (error != null) {
            item(key = "error") { Text(error.orEmpty()) }
        } else if (comments.isEmpty()) {
            item(key = "empty") { Text("No comments yet") }
        } else {
            // Keys by comment id, so ids must be unique within the list or the lazy list fails.
            items(comments, key = { it.id }) { comment ->
                CommentItem(comment, selected = selected?.id == comment.id, onReply = { selected = comment })
            }
        }
    }
    val submitLambda: () -> Unit = {
        postError = null
        if (draft.isNotBlank()) {
            posting = true
            scope.launch {
                // Trimmed text is sent, but the blank check above runs on the untrimmed draft; a
                // null selected id posts a top-level comment.
                when (val r = repo.api.postComment(work.id, draft.trim(), selected?.id)) {
                    is ApiResult.Ok -> {
                        draft = ""
                        selected = null
                        // Refetches the whole list rather than appending locally, so the new
                        // comment and its server id come from the server.
                        reload()
                    }

                    is ApiResult.Err -> postError = r.message
                }
                // Runs on both outcomes, so a failed post still re-enables posting; a failure
                // leaves the draft and reply target intact for a retry.
                posting = false
            }
        }
    }
    val postLambda: () -> Unit = {
        if (!repo.loggedIn) {
            onLogin()
        } else {
            // Whitespace-only drafts trim to empty and send nothing, leaving posting false.
            val text = draft.trim()
            if (text.isNotEmpty()) {
                posting = true
                scope.launch {
                    when (val r = repo.api.postComment(work.id, text, selected?.id)) {
                        is ApiResult.Ok -> {
                            draft = ""
                            selected = null
                            reload()
                        }

                        is ApiResult.Err -> postError = r.message
                    }
                    posting = false
                }
            }
        }
    }
}
