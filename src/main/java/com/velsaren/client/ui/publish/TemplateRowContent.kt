/*
 * Renders the template picker for the publish form: a horizontally scrolling row of chips, then a
 * hint line. Clicks write into the caller's code and title MutableState holders, so the caller
 * owns that state and sees each change on recomposition. Snackbars are shown by launching on the
 * given scope, because click handlers cannot suspend.
 */
package com.velsaren.client.ui.publish

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsaren.client.ui.theme.cf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Horizontally scrolling template chip row with a hint text below it.
 * Picking a template fills in the source code and the title.
 */
@Composable
internal fun TemplateRowContent(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    code: MutableState<String>,
    title: MutableState<String>,
) {
    // A remembered scroll state lets the chips run past the screen width and keeps the scroll
    // position across recompositions.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This chip always comes first and never changes the title: empty source shows the
        // empty-source snackbar, otherwise the code is cleaned in place when cleaning changes it.
        TemplateChip(
            icon = "🤖",
            name = "AI 粘贴",
            hint = "清洗围栏",
            selected = true,
            onClick = {
                val cleaned = cleanAIPaste(code.value)
                when {
                    code.value.isBlank() -> scope.launch { snackbar.showSourceEmptySnackbar() }
                    cleaned == code.value -> scope.launch { snackbar.showNothingToCleanSnackbar() }
                    else -> { code.value = cleaned; scope.launch { snackbar.showCleanedSnackbar() } }
                }
            },
        )
        // Picking a template replaces the whole source text and the title with the template's own.
        PublishTemplates.ALL.forEach { t ->
            TemplateChip(
                icon = t.emoji,
                name = t.name,
                hint = t.desc,
                onClick = {
                    code.value = t.code
                    title.value = t.name
                    scope.launch { snackbar.showTemplateSnackbar(t) }
                },
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    Text(
        "点模板自动填入源码区，改一行颜色 / 文字就是新作品；也支持从 DeepSeek 复制代码后粘贴进来。",
        color = cf.textDim,
        fontSize = 11.sp,
        lineHeight = 16.sp,
    )
}
