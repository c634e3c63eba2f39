/*
 * Shows the signed-in user's notification list and sends a tap on an entry to a direct-message
 * screen or to a fetched work. NotificationsScreen keeps the list, a loading flag and an error
 * message in remembered state. It starts a load once and picks one of four bodies from those three
 * values. loadNotifications fills such state through setter callbacks and, on success, also asks
 * the repository to refresh social data. openNotificationTarget picks where a tapped entry leads
 * from its type string, and NotifRow draws one entry, choosing icon, colour and action label from
 * the same type string.
 */
package com.velsaren.client.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.Author
import com.velsaren.client.data.Notif
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import com.velsaren.client.ui.components.LoadingBox
import com.velsaren.client.ui.components.StateBox
import com.velsaren.client.ui.components.TopBar
import com.velsaren.client.ui.components.clickableNoRipple
import com.velsaren.client.ui.components.relTime
import com.velsaren.client.ui.theme.cf
import kotlinx.coroutines.launch

@Composable
fun NotificationsScreen(
    repo: Repository,
    onBack: () -> Unit,
    onOpenWork: (Work) -> Unit,
    onOpenDm: (Author) -> Unit,
    onNeedLogin: () -> Unit,
) {
    // This scope belongs to the composition and is passed to the retry action, the mark-all-read
    // button and the row content, so their coroutines are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val snackbarHost = remember { SnackbarHostState() }
    val items = remember { mutableStateOf<List<Notif>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so it runs once when the screen enters composition and not on recomposition;
    // it is started before the login check below, so it also runs while logged out.
    LaunchedEffect(Unit) { refreshNotifications(repo, loading, error, items) }

    // When logged out, only a login prompt is drawn and the function returns early, so none of the
    // list bodies below are built.
    if (!repo.loggedIn) {
        Column(Modifier.fillMaxSize()) {
            TopBar("通知中心", onBack)
            StateBox("🔔", "登录后即可查看谁赞了你、关注了你", actionLabel = "去登录", onAction = onNeedLogin)
        }
        return
    }

    Column(Modifier.fillMaxSize()) {
        // Every item is marked read only after the server accepts the call (MarkAllReadButton).
        TopBar("通知中心", onBack, actions = { MarkAllReadButton(scope, repo, items) })
        SnackbarHost(snackbarHost)
        // Branch order matters: loading and error take over the screen only while the list is
        // empty. If a later load fails with 5 entries already shown, error is set, but the else
        // branch still renders those 5 rows.
        when {
            loading.value && items.value.isEmpty() -> LoadingBox("正在加载通知…")
            // Retry reruns the same refresh in the screen's coroutine scope rather than
            // re-triggering the LaunchedEffect.
            error.value != null && items.value.isEmpty() -> StateBox(null, error.value ?: "加载失败", actionLabel = "重试", onAction = {
                scope.launch { refreshNotifications(repo, loading, error, items) }
            })
            items.value.isEmpty() -> StateBox("🔔", "还没有通知\n发布作品或与别人互动后会出现在这里")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // Keys use the notification id, so items must have unique ids.
                val list = items.value
                // The row renderer and the keys both come from the same snapshot list, so index i
                // refers to the same entry in both.
                val row = NotificationsItemContent(list, scope, repo, onOpenDm, onOpenWork, items, snackbarHost)
                items(list.size, key = { list[it].id }) { i -> row(this, i) }
            }
        }
    }
}

/**
 * Takes setter lambdas instead of state objects, so any state holder can back it. A successful
 * call runs setLoading(true), setError(null), setItems(list), refreshSocial(), setLoading(false).
 * On failure the items are left untouched, so entries already shown stay.
 */
internal suspend fun loadNotifications(repo: Repository, setLoading: (Boolean) -> Unit, setError: (String?) -> Unit, setItems: (List<Notif>) -> Unit) {
    // When logged out, only the loading flag is cleared and no network call is made, so a caller's
    // loading indicator does not stay on; error and items keep their values.
    if (!repo.loggedIn) return setLoading(false)
    setLoading(true); setError(null)
    when (val r = repo.api.notifications()) {
        is ApiResult.Ok -> { setItems(r.value.notifications); repo.refreshSocial() }
        is ApiResult.Err -> setError(r.message)
    }
    // Runs after both outcomes, so the loading flag is cleared whether the request succeeded or
    // returned an error.
    setLoading(false)
}

/**
 * Routes by n.type: dm and follow both open a direct-message screen with the sender. comment,
 * like, fav and favorite fetch the linked work by id and open it. Any other type does nothing.
 * notify reports a missing or unavailable work.
 */
private fun openNotificationTarget(
    n: Notif, scope: kotlinx.coroutines.CoroutineScope, repo: Repository,
    onOpenDm: (Author) -> Unit, onOpenWork: (Work) -> Unit,
    notify: (String) -> Unit,
) {
    // A missing sender name becomes an empty name.
    val from = n.fromUserId?.let { Author(id = it, name = n.fromName ?: "") }
    // A dm or follow entry with no fromUserId is ignored silently, unlike the work types, which
    // show a notice.
    when (n.type) {
        "dm" -> { if (from != null) onOpenDm(from) }
        "follow" -> { if (from != null) onOpenDm(from) }
        "comment", "like", "fav", "favorite" -> {
            val wid = n.workId
            // The work is fetched asynchronously in the caller's scope. Any non-Ok result leads to
            // the same notice as a null workId, so a removed work and a failed request look the
            // same to the user.
            if (wid != null) scope.launch {
                val work = when (val fetched = repo.api.work(wid)) { is ApiResult.Ok -> fetched.value; else -> null }
                if (work != null) onOpenWork(work) else notify("关联作品已不可用")
            } else notify("关联作品已不可用")
        }
        else -> {}
    }
}

@Composable
internal fun NotifRow(n: Notif, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Any type string not listed falls back to a generic bell icon and label, so such entries
    // still render.
    val (icon, tint, label) = when (n.type) {
        "like" -> Triple(Icons.Filled.Favorite, cf.accent, "赞了你的作品")
        "comment" -> Triple(Icons.Filled.ChatBubbleOutline, MaterialTheme.colorScheme.onBackground, "评论了你的作品")
        "dm" -> Triple(Icons.Filled.Email, cf.accent, "给你发了私信")
        "follow" -> Triple(Icons.Filled.PersonAdd, cf.accent, "关注了你")
        "fav", "favorite" -> Triple(Icons.Filled.Star, cf.fav, "收藏了你的作品")
        else -> Triple(Icons.Filled.Notifications, MaterialTheme.colorScheme.onSurfaceVariant, "有新动态")
    }
    // Read state drives both this background tone and the trailing unread dot at the end of the
    // row.
    val bg = if (n.read) cf.surface else cf.surfaceHi
    Row(modifier
        .fillMaxWidth()
        .background(bg, RoundedCornerShape(14.dp))
        .clickableNoRipple(onClick)
        .padding(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(36.dp).background(cf.surface, CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = tint, modifier = Modifier.size(19.dp))
        }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            // Unlike openNotificationTarget, which keeps an empty name, the row also treats a
            // blank name as missing and shows a placeholder.
            val who = n.fromName?.takeIf { it.isNotBlank() } ?: "有人"
            // 「用户名」+「动作」同一行，单行 + ellipsis，超长用户名不撑开换行破坏版式。
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(who, color = MaterialTheme.colorScheme.onBackground, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(6.dp))
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // 正文为空或重复动作标签时不显示
            if (n.text.isNotBlank() && n.text != label) {
                Spacer(Modifier.height(3.dp))
                Text(n.text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(3.dp))
            Text(relTime(n.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        if (!n.read) {
            Spacer(Modifier.width(8.dp))
            Box(Modifier.size(8.dp).background(cf.accent, CircleShape))
        }
    }
}
