/*
 * Shows the template-applied notice and suspends until that snackbar is dismissed.
 */
package com.velsaren.client.ui.publish

import androidx.compose.material3.SnackbarHostState

internal suspend fun SnackbarHostState.showTemplateSnackbar(t: PublishTemplate) {
    showSnackbar("${t.emoji} 已套用「${t.name}」模板，改一行颜色 / 文字就是新作品")
}
