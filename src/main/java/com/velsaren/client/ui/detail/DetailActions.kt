/*
 * Provides helpers for a work's detail screen: copying its prompt to the clipboard with a short
 * toast, a compact icon-and-label action row, and two launchers that toggle a like or a favourite.
 * Both launchers check the repository's login state first. When signed out they only call the
 * login callback and start no coroutine. The toggle work runs in the caller's coroutine scope, so
 * it is cancelled along with that scope.
 */
package com.velsaren.client.ui.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import com.velsaren.client.ui.components.pressScaleClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun copyPrompt(
    clipboard: ClipboardManager,
    work: Work,
    context: Context
) {
    // A null prompt copies an empty string instead of skipping the copy, so the toast still
    // appears.
    clipboard.setText(AnnotatedString(work.prompt ?: ""))
    Toast.makeText(context, "✨ 提示词已复制", Toast.LENGTH_SHORT).show()
}

@Composable
internal fun DetailAction(icon: ImageVector, tint: Color, label: String, onClick: () -> Unit) {
    // The whole row is the click target. The 4dp vertical padding makes it taller without widening
    // it.
    Row(
        modifier = Modifier.pressScaleClickable(onClick = onClick).padding(horizontal = 0.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description; the Text beside it carries the label.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.width(5.dp))
        Text(label, color = tint, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

// Asks for login first; otherwise runs the action in the given scope.
internal fun launchLikeToggle(repository: Repository, onLogin: () -> Unit, scope: CoroutineScope, work: Work) {
    if (!repository.loggedIn) { onLogin(); return }
    // The launched Job is not returned, so callers can neither await nor cancel this toggle on its
    // own.
    scope.launch { toggleWorkLike(repository, work) }
}

internal fun launchFavToggle(repository: Repository, onLogin: () -> Unit, scope: CoroutineScope, work: Work) {
    // Same login gate as launchLikeToggle, but the signed-in path toggles the favourite instead of
    // the like.
    if (!repository.loggedIn) { onLogin(); return }
    scope.launch { repository.toggleFav(work) }
}
