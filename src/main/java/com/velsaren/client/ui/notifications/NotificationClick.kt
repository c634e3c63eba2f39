/*
 * Builds the click action for one notification row. The returned lambda first flips that
 * notification to read in the local list, then launches the server update and social refresh
 * without waiting for them. Routing follows: a dm or follow with a sender opens the conversation;
 * otherwise a work id opens that work; anything else is only marked read.
 */
package com.velsaren.client.ui.notifications

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.Author
import com.velsaren.client.data.Notif
import com.velsaren.client.data.Work
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun NotificationClick(
    n: Notif, repo: com.velsaren.client.data.Repository, scope: CoroutineScope,
    onOpenWork: (Work) -> Unit, onOpenDm: (Author) -> Unit,
    local: MutableState<List<Notif>>, snackbar: SnackbarHostState,
): () -> Unit = {
    local.value = local.value.map { if (it.id == n.id) it.copy(read = true) else it }
    scope.launch { repo.api.markNotifRead(n.id); repo.refreshSocial() }
    when {
        // Direct messages (and follows) take priority over works; without a sender name, "用户" is
        // used as the label.
        (n.type == "dm" || n.type == "follow") && n.fromUserId != null ->
            onOpenDm(Author(n.fromUserId, n.fromName ?: "用户"))
        // Launched because both the fallback fetch and the snackbar suspend.
        n.workId != null -> scope.launch {
            // Prefer the locally cached work, fall back to fetching it
            val cached = repo.workById(n.workId)
            // An Ok result holding null means the work no longer exists, and it is reported apart
            // from a failed request.
            if (cached != null) onOpenWork(cached)
            else when (val r = repo.api.work(n.workId)) {
                is ApiResult.Ok -> if (r.value != null) onOpenWork(r.value) else snackbar.showSnackbar("作品不存在或已删除")
                is ApiResult.Err -> snackbar.showSnackbar("作品加载失败：${r.message}")
            }
        }
    }
}

/** NotificationClick with the argument order of NotificationsItemContent. */
internal fun NotifClickHandler(
    scope: CoroutineScope, n: Notif, onOpenDm: (Author) -> Unit, local: MutableState<List<Notif>>,
    repo: com.velsaren.client.data.Repository, onOpenWork: (Work) -> Unit, snackbar: SnackbarHostState,
): () -> Unit = NotificationClick(n, repo, scope, onOpenWork, onOpenDm, local, snackbar)
