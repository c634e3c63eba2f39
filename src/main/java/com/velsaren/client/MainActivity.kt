/*
 * Builds the app's single activity and its root Compose screen. onCreate makes one SessionStore,
 * passes it to both ApiClient and Repository, and hands the Repository to AppRoot. AppRoot holds
 * the route and tab state, watches connectivity for an offline banner, restores the local session,
 * checks for a newer app version, and turns a pending session message into a snackbar followed by
 * a jump to the Auth route. Routes are switched through AnimatedContent, while BottomBar and
 * BarItem draw the five tab buttons, with an unread badge on the notifications tab.
 */
package com.velsaren.client

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.ApiClient
import com.velsaren.client.data.AppVersion
import com.velsaren.client.data.Repository
import com.velsaren.client.data.SessionStore
import com.velsaren.client.ui.components.pressScaleClickable
import com.velsaren.client.ui.theme.CodeflowTheme
import com.velsaren.client.ui.theme.cf
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The same session object is given to ApiClient and to Repository, so both work against
        // one SessionStore instance.
        val session = SessionStore(applicationContext)
        val repository = Repository(session, ApiClient(session, BuildConfig.DEFAULT_API_BASE))
        setContent { CodeflowTheme { AppRoot(repository) } }
    }
}

/**
 * Tab indices: tabState starts at TAB_FEED, BottomBar compares the current tab against these
 * values and passes them back through onSelect.
 */
internal const val TAB_FEED = 0
internal const val TAB_SEARCH = 1
internal const val TAB_PUBLISH = 2
internal const val TAB_NOTIF = 3
internal const val TAB_ME = 4

@Composable
fun AppRoot(repository: Repository) {
    // The State object is kept alongside the delegated var because it is handed to
    // AppRootRouteContent, which can then change the route itself.
    val routeState = remember { mutableStateOf<Route>(Route.Main) }
    var route by routeState
    // Held as a plain State so it can be passed down to the route content rather than read here.
    val tabState = remember { mutableStateOf(TAB_FEED) }
    // The holder is passed to the route content so each tab's saved UI state survives switching
    // tabs.
    val holder = rememberSaveableStateHolder()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // ── 离线横幅：用 ConnectivityManager 实时监听网络状态 ──
    val appContext = LocalContext.current
    // Starts false, so the banner stays hidden until the network callback reports otherwise.
    val isOfflineState = remember { mutableStateOf(false) }
    val isOffline by isOfflineState
    // Keyed on appContext, so the callback is registered again if the context changes; the
    // AppRootDisposable returned as the effect result is what Compose disposes on that change or
    // when AppRoot leaves composition.
    DisposableEffect(appContext) {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = AppRootNetworkCallback(isOfflineState, cm)
        // Only networks with the internet capability are matched by this request.
        cm.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb)
        AppRootDisposable(cm, cb)
    }

    // Runs once per AppRoot entry; restoreLocal comes first so loggedIn reflects the stored
    // session before refreshMe is considered.
    LaunchedEffect(Unit) {
        repository.restoreLocal()
        if (repository.loggedIn) repository.refreshMe()
    }

    // ── 应用更新：启动时拉取最新版本 + 非强制弹窗 ──
    var pendingUpdate by remember { mutableStateOf<AppVersion?>(null) }
    // Kept as a State object because AppRootUpdateButton receives it and can mark the dialog
    // dismissed.
    val updateDismissedState = remember { mutableStateOf(false) }
    var updateDismissed by updateDismissedState
    // getInt returns -1 when no version has been ignored yet, so nothing is skipped on a first
    // run.
    val sp = appContext.getSharedPreferences("codeflow_prefs", Context.MODE_PRIVATE)
    val skipVer = sp.getInt("ignored_version", -1)

    // Runs once; if latestAppVersion returns null, no dialog appears. For example, with an
    // installed code of 12 and a server code of 13, the dialog is offered unless 13 was stored as
    // ignored.
    LaunchedEffect(Unit) {
        val info = repository.api.latestAppVersion() ?: return@LaunchedEffect
        // VERSION_CODE (10) is the installed version code
        if (info.versionCode > BuildConfig.VERSION_CODE && info.versionCode != skipVer) {
            pendingUpdate = info
        }
    }

    // 非强制弹窗（用户可选知道了）
    val updateCandidate = if (updateDismissed) null else pendingUpdate
    // ignoreThis hides the dialog and also stores this versionCode, so later launches skip exactly
    // this version while a higher one is still offered.
    updateCandidate?.let { upd ->
        val ignoreThis = {
            updateDismissed = true
            sp.edit().putInt("ignored_version", upd.versionCode).apply()
        }
        // Tapping outside the dialog goes through onDismissRequest, which is the same ignoreThis
        // as the 知道了 button.
        AlertDialog(
            onDismissRequest = ignoreThis,
            confirmButton = {
                AppRootUpdateButton(upd, repository, appContext, scope, updateDismissedState, snackbarHostState)
            },
            dismissButton = {
                TextButton(onClick = { ignoreThis() }) { Text("知道了") }
            },
            title = { Text("发现新版本 v${upd.versionName}") },
            text = {
                Column {
                    Text("当前安装：v${BuildConfig.VERSION_NAME}\n最新版本：v${upd.versionName}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The note and its spacer are shown only when the server supplied non-blank
                    // text.
                    if (upd.note.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(upd.note, fontSize = 12.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("更新后体验更完整（含作品可交互预览等修复）。", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            },
        )
    }

    // A pending session message is shown once, then the user is sent to the login screen.
    // It is cleared only after the snackbar: clearing it changes this effect's key, which would
    // cancel the snackbar and the route change.
    val refreshToast = repository.refreshToastMessage
    LaunchedEffect(refreshToast) {
        // The property is read again instead of using the key; clearing it re-runs this effect
        // with a null key, and this return ends that run.
        val msg = repository.refreshToastMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Long)
        repository.refreshToastMessage = null
        route = Route.Auth
    }

    // Passed into the route content so detail routes can return to Route.Main.
    val back = { route = Route.Main }

    // The routes pad the system bars themselves (statusBarsPadding, BottomBar's navigationBarsPadding).
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }, containerColor = cf.bg, contentWindowInsets = WindowInsets(0, 0, 0, 0)) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(0f to cf.bgTop, 0.5f to cf.bg, 1f to cf.bgDeep),
                    )
                ),
        ) {
            // 装饰：右上角一道柔光
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 80.dp, y = (-120).dp)
                    .size(340.dp)
                    .background(Brush.radialGradient(listOf(cf.accent.copy(0.10f), cf.accent.copy(0.03f), Color.Transparent))),
            )
            // ── 离线横幅：断网时顶部提示，恢复网络后消失 ──
            if (isOffline) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .background(Color(0xFF8B4513).copy(alpha = 0.92f))
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                ) {
                    Text(
                        text = "📡 当前离线，恢复网络后自动同步",
                        modifier = Modifier.fillMaxWidth(),
                        fontSize = 12.sp,
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // 用 AnimatedContent 在主流程与详情页之间做淡入缩放的平滑过渡；
            // Tabs 仍走 saveableStateHolder 即时切换（避免重建）。
            AnimatedContent(
                targetState = route,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = {
                    val isDetail = targetState !is Route.Main && initialState !is Route.Main
                    if (isDetail) {
                        (fadeIn(tween(200)) + scaleIn(tween(200), initialScale = 0.98f))
                            .togetherWith(fadeOut(tween(120)))
                    } else {
                        (slideInHorizontally(tween(220)) { it / 6 } + fadeIn(tween(200)))
                            .togetherWith(fadeOut(tween(150)))
                    }
                },
                label = "routeSwitch",
            ) { r ->
                val routeContent = remember { AppRootRouteContent(repository, back, routeState, tabState, holder) }
                // One AppRootRouteContent is remembered per content slot and called with that
                // slot's route. In the transitionSpec above, a move between two non-Main routes
                // fades and scales up from 0.98. Any move involving Main slides in from a sixth of
                // the width instead; on a 1080px-wide box, that means starting 180px to the right.
                routeContent(r)
            }
        }
    }
}

/**
 * The notifications badge is the sum of unread notifications and unread messages; the other tabs
 * always pass 0.
 */
@Composable
fun BottomBar(tab: Int, unreadNotifications: Int, unreadMessages: Int, onSelect: (Int) -> Unit) {
    Column {
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(cf.lineHi.copy(alpha = 0.55f)),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(cf.bgDeep.copy(alpha = 0.97f))
                .navigationBarsPadding()
                .padding(vertical = 7.dp),
        ) {
            // Each item has weight 1f, so the five buttons split the row width equally.
            BarItem("首页", Icons.Filled.Home, tab == TAB_FEED, 0, Modifier.weight(1f)) { onSelect(TAB_FEED) }
            BarItem("搜索", Icons.Filled.Search, tab == TAB_SEARCH, 0, Modifier.weight(1f)) { onSelect(TAB_SEARCH) }
            BarItem("发布", Icons.Filled.Add, tab == TAB_PUBLISH, 0, Modifier.weight(1f)) { onSelect(TAB_PUBLISH) }
            // 通知角标 = 未读通知 + 未读消息
            BarItem("通知", Icons.Filled.Notifications, tab == TAB_NOTIF, unreadNotifications + unreadMessages, Modifier.weight(1f)) { onSelect(TAB_NOTIF) }
            BarItem("我的", Icons.Filled.Person, tab == TAB_ME, 0, Modifier.weight(1f)) { onSelect(TAB_ME) }
        }
    }
}

@Composable
private fun BarItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    badge: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The same tint colors both the icon and the label.
    val tint = if (selected) cf.accent else MaterialTheme.colorScheme.onSurfaceVariant
    // Clip comes before background, so the selected highlight gets rounded 14dp corners, and the
    // padding sits inside that highlight.
    Column(
        modifier = modifier
            .pressScaleClickable(onClick = onClick)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) cf.accentSoft else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier
                    .size(if (selected) 25.dp else 23.dp)
                    .graphicsLayer {
                        // The selected icon is both laid out larger (25dp vs 23dp) and drawn
                        // scaled by 1.08, about 27dp on screen; graphicsLayer scaling does not
                        // change the layout size.
                        scaleX = if (selected) 1.08f else 1f
                        scaleY = if (selected) 1.08f else 1f
                    },
                tint = tint,
            )
            // No badge is drawn for a count of zero or below.
            if (badge > 0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 8.dp, y = (-4).dp)
                        .background(cf.accent, RoundedCornerShape(20.dp))
                        .padding(horizontal = 4.dp, vertical = 0.5.dp),
                ) {
                    // Counts above 99 are capped in text; for example, 95 notifications plus 7
                    // messages gives 102, shown as "99+", while 99 is shown as "99".
                    Text(if (badge > 99) "99+" else badge.toString(), fontSize = 9.sp, color = Color.White)
                }
            }
        }
        // The label shares the icon's tint, so it switches to the accent color together with the
        // icon.
        Text(label, modifier = Modifier.padding(top = 2.dp), fontSize = 10.5.sp, color = tint)
    }
}
