/*
 * Shows the nothing-to-clean notice and suspends until that snackbar is dismissed.
 */
package com.velsaren.client.ui.publish

import androidx.compose.material3.SnackbarHostState

internal suspend fun SnackbarHostState.showNothingToCleanSnackbar() {
    showSnackbar("没有需要清洗的内容（已是干净 HTML）")
}
