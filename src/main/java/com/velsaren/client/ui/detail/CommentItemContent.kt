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
private fun CommentItemContent(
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
