/*
 * Renders a centered, tappable prompt that fetches the page of messages before the first one held
 * and prepends it to the list. The shared loadingOlder flag both switches the label and blocks
 * repeat taps, while errors go to olderErr.
 */
package com.velsaren.client.ui.dm

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.DmMessage
import com.velsaren.client.data.Repository
import com.velsaren.client.ui.components.clickableNoRipple
import com.velsaren.client.ui.theme.cf
import kotlinx.coroutines.launch

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.ChatLoadOlderItem(
  scope: kotlinx.coroutines.CoroutineScope,
  msgs: androidx.compose.runtime.snapshots.SnapshotStateList<DmMessage>,
  repo: Repository,
  peerId: String,
  hasMore: androidx.compose.runtime.MutableState<Boolean>,
  loadingOlder: androidx.compose.runtime.MutableState<Boolean>,
  olderErr: androidx.compose.runtime.MutableState<String?>,
) {
  Box(
    Modifier
      .fillMaxWidth()
      .clickableNoRipple {
        // Ignoring taps while a fetch runs keeps two requests for the same cursor from both
        // prepending the same page.
        if (loadingOlder.value) return@clickableNoRipple
        loadingOlder.value = true
        olderErr.value = null
        scope.launch {
          // The cursor is the createdAt of the list's first message, or null when the list is
          // empty.
          val cursor = msgs.firstOrNull()?.createdAt
          when (val r = repo.api.thread(peerId, cursor)) {
            is ApiResult.Ok -> {
              // Inserting at index 0 places the older page above the messages already shown, and
              // hasMore takes the response's flag.
              msgs.addAll(0, r.value.messages)
              hasMore.value = r.value.hasMore
            }
            is ApiResult.Err -> olderErr.value = r.message
          }
          // The flag is cleared after either outcome, so the prompt becomes tappable again.
          loadingOlder.value = false
        }
      }
      .padding(horizontal = 0.dp, vertical = 6.dp),
    contentAlignment = Alignment.Center,
  ) {
    Text(if (loadingOlder.value) "加载中…" else "查看更早的消息", color = cf.accent, fontSize = 12.sp)
  }
}
