/*
 * Composable label drawn inside a lazy-list item that embeds the current size of repo.followIds in
 * small text using the theme's onSurfaceVariant color.
 */
package com.velsaren.client.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.data.Repository

@Composable
internal fun LazyItemScope.SettingsFollowsCountLabel(repo: Repository) {
    // The count is followIds.size read during composition, so it reflects the repository's full
    // follow set rather than the number of rows drawn.
    Text(
        text = "仅展示最新 16 个关注（共 ${repo.followIds.size} 个）",
        modifier = Modifier.padding(4.dp),
        fontSize = 11.5.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
