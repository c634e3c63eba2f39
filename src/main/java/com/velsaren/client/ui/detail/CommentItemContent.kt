package com.velsaren.client.ui.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velsaren.client.data.Comment

/** 單則留言的內容槽（一般具名 @Composable，內部用 Box 排縮排）。*/
@Composable
internal fun CommentItemContent(
    items: List<Comment>,
    replyTo: MutableState<Comment?>,
    commentInput: MutableState<String>,
    scope: LazyItemScope,
    index: Int,
) {
    // The index must lie inside items. Replies are drawn under the root with a 44dp start inset,
    // one level only.
    val c = items[index]
    // Keyed on the comment so the reply action is rebuilt only when that comment changes.
    CommentRow(c, remember(c) { RootReplyAction(c, replyTo, commentInput) })
    c.children.forEach { child ->
        Box(modifier = Modifier.padding(start = 44.dp), contentAlignment = Alignment.TopStart) {
            // Keyed on both root and child, since the action captures both.
            CommentRow(child, remember(c, child) { ChildReplyAction(c, child, replyTo, commentInput) })
        }
    }
}

/** "回复" on a root comment: the reply bar names its author and the post goes under it. */
private class RootReplyAction(
    private val c: Comment,
    private val replyTo: MutableState<Comment?>,
    private val commentInput: MutableState<String>,
) : () -> Unit {
    /**
     * Sets the reply target only; the draft in commentInput is kept as typed.
     */
    override fun invoke() {
        replyTo.value = c
    }
}

/**
 * "回复" on a reply: the target is the reply itself, so the bar names its author; the server files
 * the new reply under the root c, since replies are one level deep.
 */
private class ChildReplyAction(
    private val c: Comment,
    private val child: Comment,
    private val replyTo: MutableState<Comment?>,
    private val commentInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        replyTo.value = child
    }
}
