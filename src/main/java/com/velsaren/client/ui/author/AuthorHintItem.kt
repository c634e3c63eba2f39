/*
 * Shows the current hint message as small error-colored text in a lazy list item.
 */
package com.velsaren.client.ui.author

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.AuthorHintItem(hint: MutableState<String?>) {
    // A null hint becomes an empty string. The Text still takes up a line plus its padding, so the
    // caller decides whether to include this item at all.
    Text(
        hint.value.orEmpty(),
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.error,
        fontSize = 12.5.sp,
    )
}
