/*
 * Draws one lazy-list row for the work at index in items, inside a padded box aligned top-start;
 * tapping the row passes that work to onOpenWork.
 */
package com.velsaren.client.ui.author

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velsaren.client.data.Work
import com.velsaren.client.ui.components.MiniWorkRow

@Composable
internal fun LazyItemScope.AuthorWorkItem(index: Int, items: List<Work>, onOpenWork: (Work) -> Unit) {
    // Index must be within items, or the lookup throws.
    val item = items[index]
    Box(
        modifier = Modifier
            .animateItem()
            .padding(horizontal = 14.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        MiniWorkRow(item, { onOpenWork(item) })
    }
}
