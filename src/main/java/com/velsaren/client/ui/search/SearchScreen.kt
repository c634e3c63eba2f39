/*
 * Implements a search screen in which the text field drives a debounced call to repo.api.search.
 * The response fills the result list and the hot-tag list. The query survives recreation, while
 * results, loading, error and searched reset and are fetched again. The effect is keyed on query
 * and reqId, so every user action either edits query or bumps reqId to force a fresh request. A
 * single ordered when then picks between spinner, error, hot-tag guide, empty message and result
 * list from that shared state.
 */
package com.velsaren.client.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import com.velsaren.client.ui.components.LoadingBox
import com.velsaren.client.ui.components.MiniWorkRow
import com.velsaren.client.ui.components.Pill
import com.velsaren.client.ui.components.StateBox
import com.velsaren.client.ui.components.clickableNoRipple
import com.velsaren.client.ui.theme.cf
import kotlinx.coroutines.delay

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SearchScreen(repo: Repository, onOpenWork: (Work) -> Unit) {
    val keyboard = LocalSoftwareKeyboardController.current
    var query by rememberSaveable { mutableStateOf("") }
    var works by remember { mutableStateOf<List<Work>>(emptyList()) }
    var hot by remember { mutableStateOf<List<String>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Becomes true only after a successful response to a nonblank query; a blank query still calls
    // the API, mainly to receive hot tags, and leaves this false.
    var searched by remember { mutableStateOf(false) }
    // Extra effect key whose value means nothing; incrementing it restarts the search even when
    // query is unchanged, as retry or pressing search with the same text needs.
    var reqId by remember { mutableIntStateOf(0) }

    // 关键词停 250ms 再查（reqId 变更会取消旧协程）
    LaunchedEffect(query, reqId) {
        // Typing "a", "ab", "abc" within 250ms cancels the first two runs here, so only "abc"
        // reaches the API.
        delay(250)
        val q = query.trim()
        // Old works are kept while loading, so the spinner branch below shows only when there is
        // nothing to display yet.
        loading = true
        error = null
        when (val r = repo.api.search(q)) {
            is ApiResult.Ok -> {
                works = r.value.works; hot = r.value.hot
                // Works and hot are replaced together; with a blank query the hot-tag guide wins
                // below even if works is non-empty.
                searched = q.isNotBlank()
            }
            is ApiResult.Err -> error = r.message
        }
        loading = false
    }

    Column(
        Modifier.fillMaxSize().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                placeholder = { Text("搜索标题、标签、分区…") },
                leadingIcon = {
                    Icon(Icons.Default.Search, "搜索", tint = cf.accent,
                        modifier = Modifier.size(34.dp)
                            .padding(7.dp)
                            .clickableNoRipple { keyboard?.hide(); reqId++ })
                },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        Icon(Icons.Default.Clear, "清空",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(34.dp)
                                .padding(7.dp)
                                .clickableNoRipple { query = ""; reqId++ })
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyboard?.hide(); reqId++ }),
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(cf.line))

        // Branches are tested in order; the spinner and error boxes apply only while works is
        // empty, so a refresh or failure after a successful search keeps the list showing and
        // hides the error.
        when {
            loading && works.isEmpty() -> LoadingBox("搜索中…")
            // Retry re-runs the effect with whatever query is current.
            error != null && works.isEmpty() -> StateBox(icon = null, text = error ?: "搜索失败", actionLabel = "重试") { reqId++ }
            !searched && hot.isNotEmpty() -> {
                // 初始状态：热门标签引导
                Column(Modifier.padding(18.dp)) {
                    Text("热门标签", fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onBackground)
                    Spacer(Modifier.height(12.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        hot.forEach { tag ->
                            Pill("#$tag", color = cf.accent) { query = tag; reqId++ }
                        }
                    }
                    Spacer(Modifier.height(22.dp))
                    Text("试试搜索代码里出现过的关键词，或直接点上面的标签。",
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 18.sp)
                }
            }
            // Quotes the live query, which may already differ from the searched text during the
            // 250ms wait.
            searched && works.isEmpty() -> StateBox(icon = "🔍", text = "没有找到「$query」相关的作品\n换个关键词试试")
            // Reached before any nonblank search succeeds when no hot tags are available.
            !searched -> StateBox(icon = "🔍", text = if (hot.isEmpty()) "输入关键词开始搜索" else "还没有热门标签")
            else -> LazyColumn(
                Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                item {
                    Text("找到 ${works.size} 个作品", fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(bottom = 2.dp))
                }
                // Row identity follows id so animateItem can animate rows across result changes;
                // LazyColumn requires these keys to be unique within one result set.
                items(works, key = { it.id }) { w ->
                    MiniWorkRow(w, onClick = { onOpenWork(w) }, showFav = true,
                        modifier = Modifier.animateItem())
                }
            }
        }
    }
}
