/*
 * Binds a one-line outlined text field directly to the caller's tagsRaw state, which the caller
 * keeps and reads.
 */
package com.velsaren.client.ui.publish

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Single-line input for the raw tags text.
 */
@Composable
internal fun TagsFieldContent(
    tagsRaw: MutableState<String>,
) {
    // Every edit is stored exactly as typed, and no comma splitting or tag counting happens here.
    OutlinedTextField(
        value = tagsRaw.value,
        onValueChange = { tagsRaw.value = it },
        label = { Text("标签（逗号分隔，最多 5 个）") },
        placeholder = { Text("暂无标签") },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth(),
    )
}
