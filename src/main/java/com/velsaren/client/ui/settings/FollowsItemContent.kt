/*
 * Adds one row per followed profile to a lazy list, in list order. Tapping the row hands the
 * list's own profile to onOpenAuthor. The view-works button instead refetches the profile on
 * coroutineScope and opens the author page only if that fetch succeeds. The unfollow button
 * delegates to a shared toggle built from the same scope, repository and profile.
 */
package com.velsaren.client.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsaren.client.data.PublicProfile
import com.velsaren.client.data.Repository
import com.velsaren.client.ui.components.Avatar
import com.velsaren.client.ui.components.clickableNoRipple
import com.velsaren.client.ui.components.fmt
import com.velsaren.client.ui.theme.cf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Row content for a followed author: avatar + name/stats, tappable for the author page.
 *
 * 关注作者的行：头像 + 名称/数据，整行可进作者页。
 */
internal fun LazyListScope.FollowsItemContent(
    items: List<PublicProfile>,
    onOpenAuthor: (PublicProfile) -> Unit,
    coroutineScope: CoroutineScope,
    repo: Repository,
) {
    // Without a key, items are tracked by position, so removing one row on unfollow shifts the
    // identity of every row after it.
    items(items) { profile ->
        Row(
            Modifier.fillMaxWidth().background(cf.surface, RoundedCornerShape(14.dp))
                .clickableNoRipple { onOpenAuthor(profile) }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(profile.name, profile.color, 40)
            Spacer(Modifier.width(11.dp))
            // weight(1f) gives the text column only the width left after the avatar and buttons,
            // so a long name is truncated by the ellipsis instead of pushing the buttons out.
            Column(Modifier.weight(1f)) {
                // A blank or whitespace-only name falls back to the generic label "用户".
                Text(profile.name.ifBlank { "用户" }, color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, maxLines = 1, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(2.dp))
                // The work count is shown as is, while the follower count goes through fmt.
                Text("${profile.stats.works} 作品 · ${profile.stats.followers.fmt()} 粉丝", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
            }
            // When the fetch returns null, the click does nothing and shows no error. On success,
            // onOpenAuthor gets the fetched profile, not the list item.
            OutlinedButton(
                onClick = { coroutineScope.launch { loadFollowProfile(repo, profile.id)?.let { onOpenAuthor(it) } } },
                shape = RoundedCornerShape(10.dp)
            ) { Text("看作品", fontSize = 12.sp) }
            // Unfollows on the server; the optimistic followIds change drops the row at once.
            TextButton(onClick = SettingsFollowToggleClick(coroutineScope, repo, profile)) {
                Text("取消关注", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
}
