/*
 * Renders the profile page in Compose. The header shows either a login prompt or the user's
 * avatar, role, counts and shortcuts to messages and notifications, followed by a switch between
 * the user's own works and favourited works, and a logout button at the bottom. Every value shown
 * is read from the Repository on each recomposition, and a LaunchedEffect asks the repository to
 * refresh when the screen enters composition. Screen-local state (the selected tab, the work
 * awaiting delete confirmation and the last action message) lives in remember. Deleting needs a
 * confirmation dialog before repo.deleteWork runs in the screen's coroutine scope, and all
 * navigation goes through the callbacks passed in.
 */
package com.velsaren.client.ui.profile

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import com.velsaren.client.ui.components.Avatar
import com.velsaren.client.ui.components.MiniWorkRow
import com.velsaren.client.ui.components.clickableNoRipple
import com.velsaren.client.ui.components.fmt
import com.velsaren.client.ui.theme.cf

import kotlinx.coroutines.launch

/**
 * 「我」页：我的信息 / 作品 / 获赞 / 收藏的作品。
 *
 * - 未登录：说明 + 登录按钮
 * - 已登录：信息卡 → 统计 → 私信 / 通知入口
 * - 下方：「我的作品 / 我的收藏」切换 → 作品列表（点击进详情）
 */
@Composable
fun ProfileScreen(
    repo: Repository,
    onLogin: () -> Unit,
    onOpenWork: (Work) -> Unit,
    onEditWork: (Work) -> Unit,
    onOpenDmList: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenSettings: () -> Unit,
    onBrowseAll: () -> Unit,
) {
    // Tied to this composition, so the logout and delete coroutines launched from it are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Only 0 and 1 are ever assigned. Any value other than 0 selects the favourites list below.
    var tab by remember { mutableStateOf(0) } // 0 我的作品 / 1 我的收藏
    // A non-null value shows the confirmation dialog at the end of this function. It is set by the
    // delete action and cleared by confirm, cancel or dismiss.
    var pendingDelete by remember { mutableStateOf<Work?>(null) }
    // Null hides the message row. Only a failed delete sets text, and only a later successful
    // delete clears it, so switching tabs leaves it visible.
    var actionMsg by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition, not again when the
    // login state changes. The three profile refreshes are called one after another and only when
    // logged in. The feed is loaded whether or not the user is logged in, but only if it is empty.
    LaunchedEffect(Unit) {
        if (repo.loggedIn) {
            repo.refreshMe()
            repo.refreshInteractions()
            repo.loadMyProfile()
        }
        if (repo.feed.isEmpty()) repo.loadFeed(reset = true)
    }

    // A null me selects the logged-out header.
    val me = repo.me
    // With myId null, the feed-based fallback for myWorks matches nothing and yields an empty
    // list.
    val myId = me?.id
    // 优先用 myProfile 的作品；为空再用 feed 按作者过滤兜底
    val myWorks = repo.myProfile?.works ?: repo.feed.filter { myId != null && it.author.id == myId }
    val favWorks = repo.favWorks
    // Sums likes over myWorks only, not favourites. For example, works with 2, 5 and 10 likes give
    // 17, which fmt turns into display text.
    val totalLikes = myWorks.sumOf { it.stats.likes }

    Column(Modifier.fillMaxSize()) {
        // ---- 顶部信息区 ----
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            // The header branches on whether me is loaded, while the logout section below checks
            // repo.loggedIn instead.
            if (me == null) {
                // 未登录
                Text("未登录", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text("登录后可发布作品、点赞、评论与收藏", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Spacer(Modifier.height(16.dp))
                // Only hands control to onLogin. No repository call happens here.
                Button(onClick = onLogin, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = cf.accent)) {
                    Icon(Icons.Filled.Login, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
                    Text("注册 / 登录")
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(me.name, me.color, size = 60)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        // A blank name falls back to the fixed text "我".
                        Text(me.name.ifBlank { "我" }, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.height(3.dp))
                        // Only the exact role "mod" gets the moderator label. Every other role
                        // value gets the creator label.
                        Text(if (me.role == "mod") "社区审核员" else "代码流创作者", color = cf.accent, fontSize = 12.sp)
                    }
                    // 右上角设置（默认色）
                    Icon(
                        Icons.Filled.Settings, "设置",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(40.dp).padding(9.dp).clickableNoRipple(onOpenSettings),
                    )
                }

                Spacer(Modifier.height(18.dp))
                // 3 格：作品 / 获赞 / 收藏
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Uses the same myWorks list as the first tab, so the count matches what that
                    // tab lists.
                    StatBox("作品", myWorks.size.toString(), Modifier.weight(1f))
                    StatBox("获赞", fmt(totalLikes), Modifier.weight(1f))
                    StatBox("收藏", favWorks.size.toString(), Modifier.weight(1f))
                }
                Spacer(Modifier.height(12.dp))

                // 私信 / 通知
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The unread counts feed QuickEntry's badge, which stays hidden at zero.
                    QuickEntry("私信", Icons.Filled.Email, repo.unreadDms, Modifier.weight(1f), onOpenDmList)
                    QuickEntry("通知", Icons.Filled.Notifications, repo.unreadNotifs, Modifier.weight(1f), onOpenNotifications)
                }

            }
        }

        Box(Modifier.fillMaxWidth().height(1.dp).background(cf.line))

        // ---- 「我的作品 / 我的收藏」切换 ----
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
        ) {
            // Switching tabs only changes which already-computed list is shown. Nothing is
            // reloaded.
            TabChip("我的作品", tab == 0, onClick = { tab = 0 })
            Spacer(Modifier.width(10.dp))
            TabChip("我的收藏", tab == 1, onClick = { tab = 1 })
        }

        // 删除提示
        actionMsg?.let {
            Text(it, color = cf.accent, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 18.dp, vertical = 2.dp))
        }

        // Chosen on every recomposition from the current tab, so a repository update refreshes
        // whichever list is visible.
        val works = if (tab == 0) myWorks else favWorks
        if (works.isEmpty()) {
            // weight(1f) lets the empty state, like the list in the other branch, take the
            // remaining height, which keeps the logout area pinned to the bottom.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        if (tab == 0) "还没有发布作品" else "还没有收藏作品",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.5.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = onBrowseAll) { Text("去发现作品") }
                }
            }
        } else {
            // id 做 key
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys must be unique within the list. The same work id appearing twice makes
                // LazyColumn fail.
                items(works, key = { it.id }) { w ->
                    Column(Modifier.fillMaxWidth()) {
                        MiniWorkRow(w, onClick = { onOpenWork(w) })
                        // 「我的作品」上：编辑 + 删除（仅自己的作品可删）；收藏列表不显示
                        if (tab == 0) {
                            Spacer(Modifier.height(6.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                SmallAction("编辑", Icons.Filled.Edit, cf.accent) { onEditWork(w) }
                                // Edit is offered for every work in the first tab, but delete only
                                // where the author id equals myId. Works from the feed fallback
                                // always pass this check, while works from myProfile depend on
                                // their author data.
                                if (w.author.id == myId) {
                                    // Only opens the confirmation dialog. Nothing is deleted until
                                    // the user confirms there.
                                    SmallAction("删除", Icons.Filled.Delete, MaterialTheme.colorScheme.error) { pendingDelete = w }
                                }
                            }
                        }
                    }
                }
            }
        }

        // ---- 退出登录 ----
        if (repo.loggedIn) {
            // This divider and the logout button appear only while repo.loggedIn is true.
            Box(Modifier.fillMaxWidth().height(1.dp).background(cf.line))
            Box(Modifier.fillMaxWidth().padding(14.dp)) {
                // The logout runs in the screen's scope, so it is cancelled if the screen leaves
                // composition before it finishes; once done, onBrowseAll returns to the feed tab.
                OutlinedButton(onClick = { scope.launch { repo.logout(); onBrowseAll() } }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                    Icon(Icons.Filled.Logout, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(6.dp))
                    Text("退出登录")

                }
            }
        }
    }

    // 删除确认
    pendingDelete?.let { w ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("删除作品？") },
            text = { Text("「${w.title}」将被永久删除，无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    scope.launch {
                        // pendingDelete was cleared before launching, so the dialog closes at
                        // once. The work used here is w, captured by let, not the now-null state.
                        val deleted = repo.deleteWork(w)
                        // A successful delete clears any earlier error; a failure shows a fixed
                        // text. Removing the work from the list is left to repo.deleteWork, since
                        // this screen keeps no list of its own.
                        actionMsg = if (deleted) null else "删除失败"
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
        )
    }
}

/** 统计格（数值在上，标签在下） */
@Composable
private fun StatBox(label: String, value: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so the weight from the stats row applies before the
    // background and padding.
    Column(
        modifier
            .background(cf.surface, RoundedCornerShape(14.dp))
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The value sits above the label, and the value is already formatted by the caller.
        Text(value, color = MaterialTheme.colorScheme.onBackground, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(3.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
    }
}

/** 快捷入口（私信/通知），带未读数角标 */
@Composable
private fun QuickEntry(label: String, icon: ImageVector, count: Int, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clickable is applied before padding, so the whole padded tile, not just the icon and text,
    // responds to taps.
    Row(
        modifier
            .background(cf.surface, RoundedCornerShape(14.dp))
            .clickableNoRipple(onClick)
            .padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, label, tint = cf.accent, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(7.dp))
        Text(label, color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp)
        // The badge appears only for positive counts and is capped at "99+". For example, 99 shows
        // "99" and 150 shows "99+", while zero or a negative count shows no badge.
        if (count > 0) {
            Spacer(Modifier.width(6.dp))
            Box(
                Modifier.background(cf.accent, RoundedCornerShape(20.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
            ) { Text(if (count > 99) "99+" else count.toString(), color = Color.White, fontSize = 10.5.sp) }
        }
    }
}

/** 小操作按钮（编辑/删除等，带底色） */
@Composable
internal fun SmallAction(label: String, icon: ImageVector, tint: Color, onClick: () -> Unit) {
    // Clickable comes before padding here too, so the whole tinted chip is tappable.
    Row(
        Modifier.background(cf.surface, RoundedCornerShape(10.dp)).clickableNoRipple(onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, label, tint = tint, modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        // The label uses the same tint as the icon, so a caller's colour, such as the error colour
        // for delete, applies to both.
        Text(label, color = tint, fontSize = 12.sp)
    }
}

/** 「我的作品 / 我的收藏」切换小标签（圆角） */
@Composable
private fun TabChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Padding comes before clickableNoRipple, so only the inner text area reacts to taps, while
    // the selected background fills the whole padded pill.
    Text(
        text,
        modifier = Modifier
            .background(if (selected) cf.surface else Color.Transparent, RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 7.dp)
            .clickableNoRipple(onClick),
        color = if (selected) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.5.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}
