/*
 * Renders an author's public profile page. It loads a PublicProfile for authorId through
 * repo.api.profile and keeps the profile, loading flag and error in state. It then shows a loading
 * box, a retry box, or a lazy list with the header, action row, hint and works. Follow,
 * direct-message and block actions check repo.loggedIn first and call onNeedLogin when logged out.
 * Follow re-fetches the profile afterwards, and block goes through a confirmation dialog whose
 * outcome is written to hint. ProfileHeader and StatBox are helpers that draw the top card and
 * its four stat tiles.
 */
package com.velsaren.client.ui.author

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
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.Author
import com.velsaren.client.data.PublicProfile
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import com.velsaren.client.ui.components.Avatar
import com.velsaren.client.ui.components.LoadingBox
import com.velsaren.client.ui.components.Pill
import com.velsaren.client.ui.components.StateBox
import com.velsaren.client.ui.components.TopBar
import com.velsaren.client.ui.components.MiniWorkRow
import com.velsaren.client.ui.components.clickableNoRipple
import com.velsaren.client.ui.components.fmt
import com.velsaren.client.ui.components.relTime
import com.velsaren.client.ui.theme.cf
import kotlinx.coroutines.launch

/**
 * 作者主页 AuthorScreen：展示作者资料、统计与公开作品列表，
 * 提供 关注、私信、拉黑。
 */
@Composable
fun AuthorScreen(
    repo: Repository,
    authorId: String,
    onBack: () -> Unit,
    onOpenWork: (Work) -> Unit,
    onOpenDm: (Author) -> Unit,
    onNeedLogin: () -> Unit,
) {
    // The scope is tied to this composition, so coroutines started by refresh, follow or block are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keying on authorId resets the profile, loading and error state when the screen is reused for
    // a different author, so the previous author's data is never shown under the new id.
    var profile by remember(authorId) { mutableStateOf<PublicProfile?>(null) }
    var loading by remember(authorId) { mutableStateOf(true) }
    var err by remember(authorId) { mutableStateOf<String?>(null) }
    // The menu, hint and confirmation flags are not keyed on authorId, so they keep their values
    // if authorId changes while this composable stays in composition.
    var showMenu by remember { mutableStateOf(false) }
    var hint by remember { mutableStateOf<String?>(null) }
    var confirmBlock by remember { mutableStateOf(false) }

    // On failure the previous profile is kept and only err changes. Because the error screen
    // requires p == null, a failed refresh keeps showing the old data and err stays unseen.
    suspend fun load() {
        loading = true; err = null
        when (val r = repo.api.profile(authorId)) {
            is ApiResult.Ok -> profile = r.value
            is ApiResult.Err -> { err = r.message }
        }
        loading = false
    }

    // Runs once per authorId. The social refresh starts only after load() has finished, because
    // both calls run one after another in the same coroutine.
    LaunchedEffect(authorId) {
        load()
        // 登录态下刷新关注/黑名单集合
        if (repo.loggedIn) repo.refreshSocial()
    }

    // Copying the state into a local val lets the branches below smart-cast it to non-null,
    // including inside the click lambdas.
    val p = profile
    // When nobody is logged in, repo.me?.id is null and cannot equal the non-null authorId, so
    // mine is false and the action row is shown.
    val mine = repo.me?.id == authorId
    val following = repo.isFollowing(authorId)

    Column(Modifier.fillMaxSize()) {
        TopBar(
            title = p?.name ?: "作者主页",
            onBack = onBack,
            actions = {
                // 刷新资料
                Icon(Icons.Filled.Refresh, "刷新", tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(38.dp).padding(8.dp).clickableNoRipple {
                        // A manual refresh reuses load(). While it runs, an already loaded profile
                        // stays on screen, because the loading box requires p == null.
                        scope.launch { load() }
                    })
            },
        )

        // Branch examples: on the first load, loading=true and p=null give the loading box. After
        // a failed first load, loading=false and p=null give the retry box. Any loaded profile
        // gives the list, regardless of loading or err.
        when {
            loading && p == null -> LoadingBox("正在加载作者资料…")
            // Shows the fetch error message or a "not found" fallback, and the retry action simply
            // calls load() again.
            p == null -> StateBox(null, err ?: "作者不存在", actionLabel = "重试", onAction = {
                scope.launch { load() }
            })
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // The header is always shown. mine is passed in, although the header body does not
                // read it.
                item { ProfileHeader(p, mine) }
                item {
                    // 操作区（自己的主页不显示）
                    if (!mine) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // 关注/取关
                            Button(
                                onClick = {
                                    if (!repo.loggedIn) onNeedLogin()
                                    else scope.launch {
                                        // Clearing the hint first removes any earlier block result
                                        // before the follow change.
                                        hint = null
                                        // After toggling, the profile is fetched again so the
                                        // follower count in the header reflects the change. If
                                        // that fetch fails, the old profile stays on screen with
                                        // no message.
                                        repo.toggleFollow(authorId, !following)
                                        val r = repo.api.profile(authorId)
                                        if (r is ApiResult.Ok) profile = r.value
                                    }
                                },
                                shape = RoundedCornerShape(999.dp),
                                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 9.dp),
                            ) { Text(if (following) "已关注" else "+ 关注", fontSize = 12.5.sp, fontWeight = FontWeight.Bold) }
                            // 私信
                            OutlinedButton(
                                onClick = {
                                    if (!repo.loggedIn) onNeedLogin()
                                    else onOpenDm(Author(authorId, name = p.name, color = p.color))
                                },
                                shape = RoundedCornerShape(999.dp),
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 9.dp),
                            ) { Text("私信", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                            // The weighted spacer takes the leftover width, pushing the More
                            // button to the right edge of the row.
                            Spacer(Modifier.weight(1f))
                            // 更多（拉黑）
                            Box {
                                // Wrapping the button and the menu in one Box anchors the dropdown
                                // to this button.
                                OutlinedButton(
                                    onClick = { showMenu = true },
                                    shape = RoundedCornerShape(999.dp),
                                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp),
                                ) { Text("更多", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                                    // The menu closes before the login check. A logged-out user is
                                    // sent to login instead of seeing the confirmation dialog.
                                    DropdownMenuItem(
                                        text = { Text("拉黑", fontSize = 12.5.sp) },
                                        onClick = {
                                            showMenu = false
                                            if (repo.loggedIn) confirmBlock = true else onNeedLogin()
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
                // The hint row exists only while hint is non-null; orEmpty just satisfies the
                // non-null String parameter.
                if (hint != null) {
                    item {
                        Text(
                            hint.orEmpty(), color = cf.accent, fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
                        )
                    }
                }
                // The heading counts the works actually returned in p.works, not p.stats.works
                // shown in the header tiles.
                item {
                    Text(
                        "公开作品 · ${p.works.size}",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 18.dp, top = 10.dp, bottom = 6.dp),
                    )
                }
                // For an empty works list, a single placeholder item replaces the cards.
                if (p.works.isEmpty()) {
                    item { Box(Modifier.padding(18.dp)) { Text("TA 还没有发布公开作品", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp) } }
                } else {
                    // Work ids serve as stable keys so item state follows each work. LazyColumn
                    // requires the keys to be unique within the list.
                    items(p.works, key = { it.id }) { w ->
                        MiniWorkRow(w, onClick = { onOpenWork(w) }, modifier = Modifier.padding(horizontal = 14.dp, vertical = 5.dp))
                    }
                }
            }
        }
    }

    // 拉黑确认对话框
    if (confirmBlock) {
        // The dialog sits outside the Column so it overlays the whole screen. Confirming closes it
        // at once, before the block request completes.
        AlertDialog(
            onDismissRequest = { confirmBlock = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmBlock = false
                    scope.launch {
                        // A successful block shows a fixed message, and a failure shows the
                        // returned message. The profile is not reloaded either way.
                        hint = when (val r = repo.block(authorId)) {
                            is ApiResult.Ok -> "已拉黑（双方互关已解除）"
                            is ApiResult.Err -> r.message
                        }
                    }
                }) { Text("确定", color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp) }
            },
            dismissButton = {
                TextButton(onClick = { confirmBlock = false }) { Text("取消", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp) }
            },
            title = { Text("确定拉黑？", color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.Bold) },
            text = { Text("拉黑后对方动态/邀请将被屏蔽（双向），你与 TA 的互相关注会被自动解除。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) },
        )
    }
}

// ============ 顶部用户卡 ============

@Composable
internal fun ProfileHeader(p: PublicProfile, mine: Boolean) {
    // The header stacks an identity row, an optional bio, up to four badges, and a row of four
    // equal-width stat tiles.
    Column(
        Modifier.fillMaxWidth().padding(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(p.name, p.color, size = 62)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // A blank name falls back to an anonymous label; long names are cut to one line
                // with an ellipsis.
                Text(
                    p.name.ifBlank { "匿名" }, color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                // Only the exact role "mod" gets the moderator label. Every other value, including
                // an empty one, shows the creator label.
                Text(
                    when (p.role) { "mod" -> "社区审核员"; else -> "代码流创作者" },
                    color = cf.accent, fontSize = 12.sp,
                )
                // A joinedAt of zero or less is treated as unknown, and the join line and its
                // spacer are skipped.
                if (p.joinedAt > 0) {
                    Spacer(Modifier.height(2.dp))
                    Text("加入于 ${relTime(p.joinedAt)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
            }
        }
        if (p.bio.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(p.bio, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp, lineHeight = 19.sp)
        }
        if (p.badges.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // At most four badges are shown. trim drops the leading space when a badge icon is
                // empty, so "" and "Top" become "Top".
                p.badges.take(4).forEach { b -> Pill("${b.icon} ${b.name}".trim(), cf.accent) }
            }
        }
        Spacer(Modifier.height(16.dp))
        // 统计格
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The works count is shown raw via toString, while the other three counts go through
            // fmt.
            StatBox("作品", p.stats.works.toString(), Modifier.weight(1f))
            StatBox("粉丝", fmt(p.stats.followers), Modifier.weight(1f))
            StatBox("关注", fmt(p.stats.following), Modifier.weight(1f))
            StatBox("获赞", fmt(p.stats.likes), Modifier.weight(1f))
        }
    }
}

/**
 * Draws one stat tile: a bold value above a small label, both centred. The caller's modifier comes
 * first, so a weight it passes sets the width before the rounded background is painted.
 */
@Composable
private fun StatBox(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier
            .background(cf.surface, RoundedCornerShape(14.dp))
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Values are limited to one line so a long formatted number cannot grow one tile taller
        // than its neighbours.
        Text(value, color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}
