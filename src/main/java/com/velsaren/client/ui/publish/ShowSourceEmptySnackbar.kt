/*
 * Shows the empty-source message and suspends until that snackbar is dismissed.
 */
package com.velsaren.client.ui.publish

import androidx.compose.material3.SnackbarHostState

internal suspend fun SnackbarHostState.showSourceEmptySnackbar() {
    showSnackbar("源码框是空的，先粘贴 AI 生成的代码")
}
