/*
 * Builds the settings screen and a "my follows" list screen in Compose. SettingsScreen keeps its
 * dialog flags, server address input, messages and pending update in remembered MutableState
 * holders, and passes the holders to helper composables and classes, which write them back. The
 * screen then shows whichever dialog flag or update value is set. Setting the checking flag is
 * what starts the health check, through a LaunchedEffect keyed on that flag. FollowsScreen owns
 * loading, error and list states that followsScreenLoad fills: it first replaces the repository's
 * follow ids, then fetches up to 16 public profiles at the same time.
 */
package com.velsaren.client.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.BuildConfig
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.AppVersion
import com.velsaren.client.data.PublicProfile
import com.velsaren.client.data.Repository
import com.velsaren.client.ui.components.LoadingBox
import com.velsaren.client.ui.components.SectionTitle
import com.velsaren.client.ui.components.StateBox
import com.velsaren.client.ui.components.TopBar
import com.velsaren.client.ui.components.clickableNoRipple
import com.velsaren.client.ui.theme.cf
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    repo: Repository,
    onBack: () -> Unit,
    onOpenMe: (String) -> Unit,
    onOpenFollows: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenDmList: () -> Unit
) {
    // This scope is tied to the composition, so coroutines launched from it (logout, the update
    // item) are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each value is kept both as a holder and as a delegated property. Helpers take the holder and
    // write to it, while this body reads the plain value.
    val showEditServerState = remember { mutableStateOf(false) }
    var showEditServer by showEditServerState
    // The field starts from repo.api.base as read at first composition. Because remember keeps it,
    // a later change to the base does not refill the input until the screen is recreated.
    val serverInputState = remember { mutableStateOf(repo.api.base) }
    var serverInput by serverInputState
    val serverMsgState = remember { mutableStateOf<String?>(null) }
    val serverMsg by serverMsgState
    val checkingState = remember { mutableStateOf(false) }
    val checking by checkingState
    val showLogoutState = remember { mutableStateOf(false) }
    var showLogout by showLogoutState
    val updateInfoState = remember { mutableStateOf<AppVersion?>(null) }
    var updateInfo by updateInfoState
    val checkMsgState = remember { mutableStateOf<String?>(null) }
    var checkMsg by checkMsgState
    // 已登录时列表顶部展示自己的作者卡
    val me = repo.me
    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition. A logged-out user triggers no refresh.
    LaunchedEffect(Unit) {
        if (repo.loggedIn) {
            // 已登录时刷新一次当前用户信息与个人主页
            repo.refreshMe(); repo.loadMyProfile()
        }
    }
    // A saved server address sets checking; the health check then says whether it answers.
    LaunchedEffect(checking) {
        // Changing the key cancels the running effect and starts a new one. When checking turns
        // false, the new run does nothing, so a check runs only while the flag is true.
        if (checking) HealthCheck(repo, serverMsgState, checkingState).check()
    }

    Column(Modifier.fillMaxSize()) {
        TopBar("设置", onBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // 作者卡：点进「我的主页」，仅 me 不为空时展示。
            me?.let { u ->
                item { AuthorCard(u, onOpenMe) }
            }
            // 账号/通知区块标题
            item { SectionTitle("账号与通知") }
            // 我的关注
            item { FollowsRow(repo, onOpenFollows) }
            // 通知中心
            item { NotificationsRow(repo, onOpenNotifications) }
            // 私信
            item { DmRow(repo, onOpenDmList) }
            // 外观区块标题
            item { SectionTitle("外观") }
            // 服务器地址：点开编辑对话框
            item {
                Column {
                    // While the check runs, the hint shows the checking text in place of the
                    // address.
                    SettingRow(Icons.Rounded.Dns, "服务器地址", if (checking) "检查中…" else repo.api.base, onClick = { showEditServer = true })
                    // The message line appears under the row only while serverMsg is non-null.
                    serverMsg?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)) }
                }
            }
            item { SectionTitle("关于") }
            // 关于
            item { AboutSection() }
            // 检查更新：有新版本时弹框引导下载新 APK
            item {
                // The hint reads "checking" while a request runs, so repeated taps do not launch
                // another request.
                SettingsScreenUpdateItem(scope, repo, checkMsgState, updateInfoState)
            }
            // loggedIn is read on each recomposition, so the logout item is added or removed as
            // the login state changes.
            if (repo.loggedIn) item {
                SettingsScreenLogoutItem(showLogoutState)
            }
        }
    }

    // Cancel and dismiss only clear the flag and leave serverInput as typed. Reopening the dialog
    // therefore shows the last typed text, not necessarily the current base.
    if (showEditServer) {
        AlertDialog(
            onDismissRequest = { showEditServer = false },
            confirmButton = {
                // Stores session.apiBase (null for blank or the default) and starts the health check.
                SettingsScreenServerButton(repo, serverInputState, serverMsgState, showEditServerState, checkingState)
            },
            dismissButton = {
                TextButton(onClick = { showEditServer = false }) {
                    Text("取消", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            },
            title = { Text("编辑服务器地址", color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp) },
            text = {
                Column {
                    Text(
                        "留空则使用默认地址。自建/隧道地址可直接填这里。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.5.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    // Each keystroke writes serverInput; nothing is checked until the confirm
                    // button runs.
                    OutlinedTextField(
                        value = serverInput,
                        onValueChange = { serverInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("服务器地址") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp)
                    )
                }
            }
        )
    }

    // Confirm clears the flag before launching the logout, so the dialog closes while the logout
    // coroutine runs in scope.
    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            confirmButton = {
                TextButton(onClick = {
                    showLogout = false
                    scope.launch { SettingsScreenLogoutAction(repo).run() }
                }) {
                    Text("退出", color = cf.danger, fontSize = 13.sp)
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogout = false }) {
                    Text("取消", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            },
            title = { Text("确定退出登录？", color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp) },
            text = { Text("退出后需重新登录。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
        )
    }

    // 发现新版本 → 弹框展示新版本与备注，确认后跳浏览器下载 APK
    val updNow = updateInfo
    // Copying updateInfo into a local val allows a smart cast to non-null inside the lambdas. For
    // the rest of this composition, updNow keeps the version even after updateInfo is cleared.
    if (updNow != null) {
        // LocalContext can only be read during composition, so it is captured here for use in the
        // click lambda.
        val ctx = LocalContext.current
        AlertDialog(
            onDismissRequest = { updateInfo = null },
            confirmButton = {
                TextButton(onClick = {
                    updateInfo = null
                    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updNow.apkUrl.ifBlank { repo.api.base + "/codeflow-app.apk" }))) } catch (_: Exception) { checkMsg = "无法打开下载链接" }
                }) {
                    Text("下载", color = cf.accent, fontSize = 13.sp)
                }
            },
            dismissButton = {
                TextButton(onClick = { updateInfo = null }) {
                    Text("取消", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            },
            title = { Text("发现新版本 v${updNow.versionName}") },
            text = {
                Column {
                    // The installed version comes from BuildConfig, so the line compares the
                    // running build with the server's versionName.
                    Text("当前 v${BuildConfig.VERSION_NAME} → 最新 v${updNow.versionName}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    // The spacer and note are added only for a non-blank note, so an empty note
                    // leaves no gap.
                    if (updNow.note.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text(updNow.note, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp) }
                }
            }
        )
    }
}

// 关于：应用名与版本
@Composable
private fun AboutSection() {
    Column(Modifier.fillMaxWidth().background(cf.surface, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 10.dp)) {
        InfoLine("应用", "代码流")
        // The version name and version code share one line, with the code in full-width
        // parentheses.
        InfoLine("版本", "v${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）")
    }
}

@Composable
private fun InfoLine(k: String, v: String) {
    // 键值信息行：左侧固定宽度标签，右侧最多两行
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        // The fixed 62dp label width lines up the values across every InfoLine.
        Text(k, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp, modifier = Modifier.width(62.dp))
        // With softWrap off, text breaks only at explicit newlines. A value reaches two lines only
        // if it contains one; otherwise it stays on one line and ends in an ellipsis.
        Text(v, color = MaterialTheme.colorScheme.onBackground, fontSize = 12.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, softWrap = false)
    }
}

// 通用设置行：图标 + 标题 + 右侧提示 + 箭头。
@Composable
internal fun SettingRow(icon: ImageVector, title: String, hint: String, onClick: () -> Unit) {
    // The click modifier comes before padding, so the tap area includes the padded edges as well
    // as the content.
    Row(
        Modifier.fillMaxWidth().background(cf.surface, RoundedCornerShape(14.dp)).clickableNoRipple(onClick).padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 图标用强调色
        Icon(icon, title, tint = cf.accent, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(11.dp))
        // weight(1f) takes the leftover width, which pushes the hint and arrow to the right edge.
        Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 13.5.sp, modifier = Modifier.weight(1f))
        Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.width(4.dp))
        Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
    }
}

// ---- 我的关注 ----
@Composable
fun FollowsScreen(repo: Repository, onBack: () -> Unit, onOpenAuthor: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val listState = remember { mutableStateOf<List<PublicProfile>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val errState = remember { mutableStateOf<String?>(null) }
    val list by listState
    val loading by loadingState
    val err by errState

    // The local load lets the retry button rerun the same fetch with this screen's state holders.
    suspend fun load() = followsScreenLoad(repo, loadingState, errState, listState)

    LaunchedEffect(Unit) { followsScreenLoadBlock(repo, loadingState, errState, listState) }

    // Unfollowing from the list drops the id from followIds at once, so the row leaves the list.
    val shown = list.filter { repo.isFollowing(it.id) }
    Column(Modifier.fillMaxSize()) {
        // The title counts all follow ids, not the rows shown; with 20 follows it reads 20 while
        // at most 16 rows appear.
        TopBar("我的关注（${repo.followIds.size}）", onBack)
        // Branch order matters: loading wins over error, and error wins over the empty state.
        when {
            loading -> LoadingBox("正在加载关注列表…")
            err != null -> StateBox(icon = null, text = err ?: "加载失败", actionLabel = "重试", onAction = { scope.launch { load() } })
            // This branch also appears when follow ids exist but every profile fetch failed. For
            // example, 3 ids with all fetches failing shows this text while the title says 3.
            shown.isEmpty() -> StateBox("\ud83d\udc65", "还没有关注任何人\n去作品页点作者头像关注 TA")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                FollowsItemContent(shown, { onOpenAuthor(it.id) }, scope, repo)
                // The footer appears only past 16 ids; for example, 20 ids reads "first 16 of 20".
                if (repo.followIds.size > 16) item {
                    Text(
                        "仅显示前 16 位，共 ${repo.followIds.size} 位",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth().padding(6.dp)
                    )
                }
            }
        }
    }
}

// Loads the follow ids, then the public profiles of the first 16, into the follows screen's states.
suspend fun followsScreenLoad(
    repo: Repository,
    loadingState: MutableState<Boolean>,
    errState: MutableState<String?>,
    listState: MutableState<List<PublicProfile>>
) {
    var list by listState
    var loading by loadingState
    var err by errState
    // Resetting before the request makes a retry clear the old error and show the loading box.
    loading = true
    err = null
    // On Err, the list and followIds stay as they were and only the message is set.
    when (val r = repo.api.myFollows()) {
        is ApiResult.Ok -> {
            // Clearing before addAll makes followIds mirror this response exactly, dropping ids
            // that are no longer followed.
            repo.followIds.clear()
            repo.followIds.addAll(r.value)
            // 只并发拉取前 16 位的公开资料，失败的条目丢弃
            val ids = r.value.take(16)
            // An empty response skips the fetch and sets an empty list straight away.
            if (ids.isEmpty()) {
                list = emptyList()
            } else {
                // coroutineScope returns only after every async child finishes. awaitAll keeps the
                // results in id order, and filterNotNull drops failed fetches, so the list can be
                // shorter than ids.
                val profiles = coroutineScope {
                    ids.map { id ->
                        async {
                            when (val p = repo.api.profile(id)) {
                                is ApiResult.Ok -> p.value
                                is ApiResult.Err -> null
                            }
                        }
                    }.awaitAll().filterNotNull()
                }
                list = profiles
            }
        }
        is ApiResult.Err -> err = r.message
    }
    // Both the Ok and Err branches reach here, so the loading box is cleared either way.
    loading = false
}
