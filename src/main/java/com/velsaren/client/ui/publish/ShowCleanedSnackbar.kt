/*
 * Shows the fences-removed notice and suspends until that snackbar is dismissed.
 */
package com.velsaren.client.ui.publish

import androidx.compose.material3.SnackbarHostState

internal suspend fun SnackbarHostState.showCleanedSnackbar() {
    showSnackbar("已自动清洗：去掉 ``` 围栏和前后废话")
}
