package com.velsaren.client.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.velsaren.client.data.AppVersion
import com.velsaren.client.data.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Item content for a lazy list: shows the update row and starts a version check when it is tapped,
 * while the status is held in the shared states.
 */
internal class SettingsScreenUpdateItem(
  private val scope: CoroutineScope,
  private val repo: Repository,
  private val checkMsgState: MutableState<String?>,
  private val updateInfoState: MutableState<AppVersion?>
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
    SettingRow(Icons.Filled.SystemUpdate,
               "检查更新",
               checkMsgState.value ?: "当前 v1.6.0",
               { this.onCheck() },
               composer,
               48)
  }

  private fun onCheck() {
    // Only start a check when no status message is shown
    if (checkMsgState.value == null) {
      // Setting the message before the launch blocks a second tap from starting another check
      // while this one runs.
      checkMsgState.value = "检查中…"
      scope.launch {
        SettingsScreenUpdateCheck(this@SettingsScreenUpdateItem.repo, this@SettingsScreenUpdateItem.checkMsgState, this@SettingsScreenUpdateItem.updateInfoState).run()
      }
    }
  }
}
