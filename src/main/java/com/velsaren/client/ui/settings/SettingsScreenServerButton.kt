package com.velsaren.client.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.velsaren.client.BuildConfig
import com.velsaren.client.data.Repository

@Composable
internal fun SettingsScreenServerButton(
  repo: Repository,
  serverInput: MutableState<String>,
  healthText: MutableState<String?>,
  editServer: MutableState<Boolean>,
  busyHealth: MutableState<Boolean>
) {
  // Every parameter except onClick and content stays at its default
  TextButton(onClick = {
    val base = serverInput.value.trim().trimEnd('/')
    // A blank entry or the default server is stored as null
    repo.session.apiBase = if (base.isBlank() || base == BuildConfig.DEFAULT_API_BASE) null else base
    // The old health result belonged to the previous server, so it is cleared; the busy flag
    // starts a health check of the new one.
    healthText.value = null
    busyHealth.value = true
    editServer.value = false
  }) {
    Text("保存", color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp)
  }
}
