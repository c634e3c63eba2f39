/*
 * Renders one full-width lazy-list row that shows an error message in the theme's error color,
 * centered, in small type with 4 dp of vertical padding.
 */
package com.velsaren.client.ui.dm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.ChatErrorItem(message: String) {
  // The message is displayed exactly as passed, with no truncation or formatting.
  Text(
    message,
    Modifier
      .fillMaxWidth()
      .padding(horizontal = 0.dp, vertical = 4.dp),
    color = MaterialTheme.colorScheme.error,
    fontSize = 11.5.sp,
    textAlign = TextAlign.Center,
  )
}
