package com.velsaren.client.ui.settings

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.velsaren.client.data.Repository

internal class SettingsScreenServerButton(
  private val repo: Repository,
  private val serverInput: MutableState<String>,
  private val healthText: MutableState<String?>,
  private val editServer: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // The default mask 510 leaves every parameter except onClick and content at its default
    TextButton(
      { this.onSave() },
      null,
      false,
      null,
      null,
      null,
      null,
      null,
      null,
      `ComposableSingletons$SettingsKt`.INSTANCE.`getLambda_8$app_release`(),
      composer,
      805306368,
      510
    )
  }

  private fun onSave() {
    val base = serverInput.value.trim().trimEnd('/')
    // A blank entry or the default server is stored as null
    repo.session.setApiBase(if (base.isBlank() || base == "https://codeflow-api.example") null else base)
    // The old health result belonged to the previous server, so it is cleared.
    healthText.value = null
    editServer.value = false
  }
}
