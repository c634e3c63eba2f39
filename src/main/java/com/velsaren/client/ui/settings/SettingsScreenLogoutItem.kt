package com.velsaren.client.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Item content for a lazy list; tapping only raises the confirmation flag, so logging out waits
 * for the dialog that reads it.
 */
internal class SettingsScreenLogoutItem(
  private val confirmLogout: MutableState<Boolean>
) : Function3<LazyItemScope, Composer, Int, Unit> {
  /**
   * The button fills the row width at a fixed height of 46 dp, and its label comes from a shared
   * lambda instead of being built on each call.
   */
  override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
    // The default mask 500 leaves enabled, colors, elevation, border, padding and interaction source at their defaults
    OutlinedButton(
      { confirmLogout.value = true },
      Modifier.fillMaxWidth().height(46.dp),
      false,
      RoundedCornerShape(14.dp),
      null,
      null,
      null,
      null,
      null,
      `ComposableSingletons$SettingsKt`.INSTANCE.`getLambda_7$app_release`(),
      composer,
      805306422,
      500
    )
  }
}
