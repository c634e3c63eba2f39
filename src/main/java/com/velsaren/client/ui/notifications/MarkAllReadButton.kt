package com.velsaren.client.ui.notifications

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.ApiResult
import com.velsaren.client.data.Notif
import com.velsaren.client.ui.components.clickableNoRipple
import com.velsaren.client.ui.theme.cf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders nothing once every notification is read, so the button disappears after it succeeds and
 * no empty control is left behind.
 */
@Composable
fun MarkAllReadButton(scope: CoroutineScope, repo: com.velsaren.client.data.Repository, list: MutableState<List<Notif>>) {
    // Only shown while at least one notification is still unread
    if (list.value.any { !it.read }) {
        Text("全部已读", color = cf.accent, fontSize = 13.sp,
            modifier = Modifier.clickableNoRipple {
                // The server call is awaited before the local list flips to read; if the server
                // refuses, the list stays unread. Social counts refresh last.
                scope.launch { if (repo.api.markAllNotifsRead() is ApiResult.Ok) { list.value = list.value.map { it.copy(read = true) }; repo.refreshSocial() } }
            }.padding(horizontal = 8.dp, vertical = 6.dp))
    }
}
