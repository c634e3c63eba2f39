/*
 * Shows the user's direct-message conversations and a chat thread with one peer. DmListScreen
 * keeps its conversation list in local state holders, loads it when the screen opens and on
 * refresh, and sorts it newest first each time it renders. ChatScreen owns all chat state and
 * passes the holders by reference to the helpers here, which change them from coroutines in the
 * screen's scope; those writes recompose the screen. A one-shot scrollToEnd flag links loading and
 * sending to the list: they raise it, and an effect scrolls to the last row and lowers it.
 */
package com.velsaren.client.ui.dm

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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.Conversation
import com.velsaren.client.data.DmMessage
import com.velsaren.client.data.Repository
import com.velsaren.client.ui.components.Avatar
import com.velsaren.client.ui.components.LoadingBox
import com.velsaren.client.ui.components.StateBox
import com.velsaren.client.ui.components.TopBar
import com.velsaren.client.ui.components.clickableNoRipple
import com.velsaren.client.ui.components.relTime
import com.velsaren.client.ui.theme.cf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 私信会话列表：最近的会话在前 */
@Composable
fun DmListScreen(
    repository: Repository,
    onBack: () -> Unit,
    onOpenChat: (Conversation) -> Unit,
    onLogin: () -> Unit,
) {
    // This scope runs the click-triggered reloads. The first load runs in LaunchedEffect instead.
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }
    val convs = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    // The Unit key runs the first load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadConversationsInitial(repository, loading, err, convs) }

    Column(Modifier.fillMaxSize()) {
        // The refresh icon exists only while logged in, matching the signed-out branch below,
        // which shows no list.
        TopBar("私信", onBack, actions = {
            if (repository.loggedIn) {
                Icon(Icons.Filled.Refresh, "刷新", tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(38.dp).padding(8.dp).clickableNoRipple {
                        scope.launch { loadConversationsRefresh(repository, loading, err, convs) }
                    })
            }
        })
        // The sort runs on each recomposition and yields a new list; convs itself keeps server
        // order. Example: lastAt values 100, 300 and 200 are shown as 300, 200, 100.
        val list = convs.value.sortedByDescending { it.lastAt }
        when {
            // The signed-out check comes first, so a signed-out user sees the login prompt
            // whatever the loading or error state.
            !repository.loggedIn -> StateBox("✉️", "登录后即可收发私信", actionLabel = "去登录", onAction = onLogin)
            // The spinner and the error box show only while the list is empty. During a refresh,
            // or after a failed one, the existing list stays on screen and no error text is shown.
            loading.value && list.isEmpty() -> LoadingBox("正在加载私信…")
            err.value != null && list.isEmpty() -> StateBox(null, err.value ?: "加载失败", actionLabel = "重试", onAction = {
                scope.launch { loadConversationsRefresh(repository, loading, err, convs) }
            })
            list.isEmpty() -> StateBox("✉️", "还没有私信\n去作者主页点「私信」打个招呼")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // The lambda passed to ConversationItemKey reads peerId. A LazyColumn needs keys
                // that are unique among its items, so each peer may appear only once.
                items(
                    list.size,
                    key = ConversationItemKey({ (it as Conversation).peerId }, list),
                    contentType = ConversationItemContentType(ConversationItemNullContentType, list),
                ) { i -> ConversationRow(list[i], OpenConversationAction(onOpenChat, list[i])) }
            }
        }
    }
}

/** 会话行：头像、对方、最后一条、时间、未读数 */
@Composable
private fun ConversationRow(c: Conversation, onClick: () -> Unit) {
    // Conversations with unread messages get the brighter surfaceHi background. The padding
    // follows the click modifier, so the whole padded row is tappable.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (c.unread > 0) cf.surfaceHi else cf.surface, RoundedCornerShape(14.dp))
            .clickableNoRipple(onClick)
            .padding(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(c.peerName, c.peerColor, 42)
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the peer name take the free width and ellipsize, which keeps the
                // time at the right end.
                Text(c.peerName, color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text(relTime(c.lastAt), color = cf.textDim, fontSize = 11.sp)
            }
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.lastText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The badge appears only for a positive count and shows the raw number, so 120
                // unread shows "120".
                if (c.unread > 0) {
                    Spacer(Modifier.width(8.dp))
                    Text("${c.unread}", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(CircleShape).background(cf.accent).padding(horizontal = 6.dp, vertical = 1.dp))
                }
            }
        }
    }
}

/** 拉会话列表；未登录只清掉 loading */
internal suspend fun loadConversations(
    repo: Repository,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    convs: MutableState<List<Conversation>>,
) {
    // A signed-out call only clears loading and returns, leaving err and convs untouched.
    if (!repo.loggedIn) { loading.value = false; return }
    // err is cleared before the request. On Err, convs keeps its previous list; on Ok, it is
    // replaced whole.
    loading.value = true; err.value = null
    when (val r = repo.api.conversations()) {
        is ApiResult.Ok -> convs.value = r.value
        is ApiResult.Err -> err.value = r.message
    }
    loading.value = false
}

/** 与某人的私信：旧消息在上，我的在右 */
@Composable
fun ChatScreen(
    repository: Repository,
    peerId: String,
    peerName: String,
    peerColor: String,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Only msgs is keyed by peerId, so a different peer starts with an empty list. The other
    // holders keep their values if peerId changes while this composable stays on screen.
    val msgs = remember(peerId) { mutableStateListOf<DmMessage>() }
    val loading = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }
    val hasMore = remember { mutableStateOf(false) }
    // scrollToEnd is a one-shot request: loaders and senders set it to true, and the effect below
    // scrolls and sets it back to false.
    val scrollToEnd = remember { mutableStateOf(false) }
    val loadingOlder = remember { mutableStateOf(false) }
    val olderErr = remember { mutableStateOf<String?>(null) }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val sendErr = remember { mutableStateOf<String?>(null) }
    val sent = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val reload = ReloadChat(scope, repository, peerId, msgs, loading, err, hasMore, scrollToEnd)

    // Keyed on peerId, so changing the peer cancels the running load and starts a new one.
    LaunchedEffect(peerId) { chatLoadLatest(repository, peerId, msgs, loading, err, hasMore, scrollToEnd) }
    LaunchedEffect(scrollToEnd.value) {
        if (scrollToEnd.value && msgs.isNotEmpty()) {
            // 列表头部可能还有「查看更早」与错误行
            val head = (if (hasMore.value) 1 else 0) + (if (olderErr.value != null) 1 else 0)
            listState.scrollToItem(head + msgs.size - 1)
        }
        // The flag is reset even when nothing was scrolled, so the next true value changes the key
        // and runs the effect again.
        scrollToEnd.value = false
    }

    Column(Modifier.fillMaxSize()) {
        // 点标题栏进入对方主页（返回键与刷新键各自消费点击）
        Box(Modifier.clickableNoRipple { onOpenProfile(peerId) }) {
            TopBar(peerName, onBack, actions = {
                Icon(Icons.Filled.Refresh, "刷新", tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(38.dp).padding(8.dp).clickableNoRipple(reload))
                Avatar(peerName, peerColor, 30)
                Spacer(Modifier.width(8.dp))
            })
        }
        // weight(1f) gives the message area all the height between the top bar and the input row.
        Box(Modifier.weight(1f)) {
            when {
                loading.value && msgs.isEmpty() -> LoadingBox("正在加载消息…")
                // Load errors replace the list only when there are no messages; otherwise the old
                // messages stay visible.
                err.value != null && msgs.isEmpty() -> StateBox(null, err.value ?: "加载失败", actionLabel = "重试", onAction = reload)
                msgs.isEmpty() -> StateBox("👋", "还没有消息，打个招呼吧")
                else -> {
                    // olderErr.value is read here during composition, so a change to it recomposes
                    // this screen and rebuilds the list content with the current text.
                    val listContent = ChatListContent(msgs, hasMore, loadingOlder, scope, repository, peerId, olderErr, olderErr.value.orEmpty())
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) { listContent(this) }
                }
            }
        }
        // A send error shows as a line just above the input row until something clears sendErr.
        sendErr.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 11.5.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp))
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("发私信…", fontSize = 13.sp) },
                maxLines = 4,
                shape = RoundedCornerShape(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                // While a send is in flight, the spinner replaces the send icon, so there is
                // nothing to tap. sendTypedMessage also refuses to send while sending is true.
                if (sending.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Icon(Icons.AutoMirrored.Filled.Send, "发送", tint = if (input.value.isBlank()) cf.textDim else cf.accent,
                    modifier = Modifier.size(40.dp).padding(8.dp).clickableNoRipple(
                        SendTypedMessage(msgs, input.value.trim(), scope, sending, sendErr, sent, scrollToEnd, repository, peerId, input)
                    ))
            }
        }
    }
}

/** 拉最新一页；成功后标记该会话已读并刷新角标 */
internal suspend fun chatScreenLoadLatest(
    repo: Repository,
    peerId: String,
    msgs: SnapshotStateList<DmMessage>,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    hasMore: MutableState<Boolean>,
    scrollToEnd: MutableState<Boolean>,
) {
    // The previous err is cleared up front, so a successful retry removes the error box.
    loading.value = true; err.value = null
    when (val r = repo.api.thread(peerId)) {
        is ApiResult.Ok -> {
            // On success the list is replaced with the latest page. Older pages already loaded,
            // and any optimistic local messages, are dropped.
            msgs.clear(); msgs.addAll(r.value.messages)
            hasMore.value = r.value.hasMore
            scrollToEnd.value = true
            // The thread is marked read only after a successful load, and refreshSocial runs only
            // if readDm also succeeds. A readDm failure is not reported.
            if (repo.api.readDm(peerId) is ApiResult.Ok) repo.refreshSocial()
        }
        is ApiResult.Err -> err.value = r.message
    }
    loading.value = false
}

/** 刷新 / 重试：重新拉最新一页 */
internal fun reloadChat(
    scope: CoroutineScope,
    repo: Repository,
    peerId: String,
    msgs: SnapshotStateList<DmMessage>,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    hasMore: MutableState<Boolean>,
    scrollToEnd: MutableState<Boolean>,
) {
    // Each call launches a new load in the screen's scope; nothing cancels an earlier one that is
    // still running.
    scope.launch { chatScreenLoadLatest(repo, peerId, msgs, loading, err, hasMore, scrollToEnd) }
}

/** 消息列表：「查看更早」、其错误行、再是消息气泡 */
internal fun chatListContent(
    msgs: SnapshotStateList<DmMessage>,
    hasMore: MutableState<Boolean>,
    loadingOlder: MutableState<Boolean>,
    scope: CoroutineScope,
    repo: Repository,
    peerId: String,
    olderErr: MutableState<String?>,
    olderErrText: String,
    listScope: LazyListScope,
) {
    // The chain tries me.id, then the session user id, then an empty string. It is the same chain
    // sendTypedMessage uses for the from field of optimistic messages, so both resolve to the same
    // id.
    val myId = repo.me?.id ?: repo.session.userId ?: ""
    // These two head rows come before the messages, in the order ChatScreen counts when it
    // computes the scroll index.
    if (hasMore.value) listScope.item(key = "older") { ChatLoadOlderItem(scope, msgs, repo, peerId, hasMore, loadingOlder, olderErr) }
    if (olderErr.value != null) listScope.item(key = "older-err") { ChatErrorItem(olderErrText) }
    listScope.items(
        msgs.size,
        key = ChatItemKey({ (it as DmMessage).id }, msgs),
        contentType = ChatItemContentType(ChatItemNullContentType, msgs),
        itemContent = chatItemContent(msgs, myId),
    )
}

/** 发送：空文本或上一条仍在发送时不发；先乐观插入，再交给 sendDmMessage */
internal fun sendTypedMessage(
    msgs: SnapshotStateList<DmMessage>,
    text: String,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    sendErr: MutableState<String?>,
    sent: MutableState<Boolean>,
    scrollToEnd: MutableState<Boolean>,
    repo: Repository,
    peerId: String,
    input: MutableState<String>,
) {
    // Blank text, or a send already in flight, returns without changing any state.
    if (text.isBlank() || sending.value) return
    val now = System.currentTimeMillis()
    // The local id comes from the send time, so now = 5000 gives "local-5000". The sending guard
    // keeps a second optimistic message from being added while one is pending.
    val localId = "local-$now"
    msgs.add(DmMessage(id = localId, from = repo.me?.id ?: repo.session.userId ?: "", text = text, createdAt = now))
    // The input is cleared right away and the message is already in the list, before the network
    // call starts.
    input.value = ""
    // All flags are set synchronously before the launch, so a second tap in the same frame hits
    // the guard above.
    sending.value = true; sendErr.value = null; sent.value = true; scrollToEnd.value = true
    scope.launch { sendDmMessage(repo, peerId, text, msgs, localId, sending, input, sendErr) }
}

internal fun setChatInput(inputMut: MutableState<String>, text: String) { inputMut.value = text }

internal fun setChatSendErr(errMut: MutableState<String?>, message: String) { errMut.value = message }

internal fun setChatSending(sendingMutable: MutableState<Boolean>, value: Boolean) { sendingMutable.value = value }

/** 消息气泡：我的靠右用主色，对方的靠左 */
@Composable
internal fun Bubble(m: DmMessage, isMine: Boolean) {
    // The bubble row spans the full width; the arrangement pushes the user's own bubbles to the
    // end and the peer's to the start.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start) {
        // Bubbles are capped at 280 dp wide, so long text wraps instead of spanning the screen.
        Column(Modifier.widthIn(max = 280.dp), horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
            Text(
                m.text,
                color = if (isMine) Color.White else MaterialTheme.colorScheme.onBackground,
                fontSize = 14.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (isMine) cf.accent else cf.surfaceHi)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
            Spacer(Modifier.height(2.dp))
            // The time sits under the bubble, aligned to the same side through the column's
            // alignment.
            Text(relTime(m.createdAt), color = cf.textDim, fontSize = 10.sp)
        }
    }
}
