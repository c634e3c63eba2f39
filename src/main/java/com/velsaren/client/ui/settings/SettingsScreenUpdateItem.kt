package com.velsaren.client.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velsaren.client.BuildConfig
import com.velsaren.client.data.AppVersion
import com.velsaren.client.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Item content for a lazy list: shows the update row and starts a version check when it is tapped,
 * while the status is held in the shared states.
 */
@Composable
internal fun SettingsScreenUpdateItem(
  scope: CoroutineScope,
  repo: Repository,
  checkMsgState: MutableState<String?>,
  updateInfoState: MutableState<AppVersion?>
) {
  SettingRow(Icons.Filled.SystemUpdate,
             "检查更新",
             checkMsgState.value ?: "当前 v${BuildConfig.VERSION_NAME}",
             {
    // Only start a check when no status message is shown
    if (checkMsgState.value == null) {
      // Setting the message before the launch blocks a second tap from starting another check
      // while this one runs.
      checkMsgState.value = "检查中…"
      scope.launch {
        SettingsScreenUpdateCheck(repo, checkMsgState, updateInfoState).run()
      }
    }
  })
}

/** One manual version check against {base}/app-version.json. */
internal class SettingsScreenUpdateCheck(
  private val repo: Repository,
  private val checkMsgState: MutableState<String?>,
  private val updateInfoState: MutableState<AppVersion?>
) {
  suspend fun run() {
    // A newer versionCode is stored in updateInfo, which opens the download dialog, and clears
    // the hint. Otherwise the hint reads "already latest". An unreachable or unreadable manifest
    // says the check failed.
    val v = repo.api.latestAppVersion()
    when {
      v == null -> checkMsgState.value = "检查失败"
      v.versionCode > BuildConfig.VERSION_CODE -> { updateInfoState.value = v; checkMsgState.value = null }
      else -> checkMsgState.value = "已是最新"
    }
  }
}
