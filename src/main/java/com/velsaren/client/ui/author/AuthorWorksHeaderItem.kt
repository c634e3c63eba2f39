/*
 * Shows the section header for an author's works list, with the number of works in the header
 * text.
 */
package com.velsaren.client.ui.author

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsaren.client.data.PublicProfile

@Composable
internal fun LazyItemScope.AuthorWorksHeaderItem(p: PublicProfile) {
    // The count is read from p.works.size each time this item is composed. For example, a profile
    // with three works shows 3 between the parentheses.
    Text(
        "作品（${p.works.size}）",
        modifier = Modifier.padding(start = 18.dp, top = 14.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
