package com.velsaren.client.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsaren.client.ui.theme.cf

/**
 * Item content for a lazy list; tapping only raises the confirmation flag, so logging out waits
 * for the dialog that reads it.
 */
@Composable
internal fun SettingsScreenLogoutItem(
  confirmLogout: MutableState<Boolean>
) {
  /*
   * The button fills the row width at a fixed height of 46 dp; enabled, colors, elevation, border,
   * padding and interaction source stay at their defaults.
   */
  OutlinedButton(
    onClick = { confirmLogout.value = true },
    modifier = Modifier.fillMaxWidth().height(46.dp),
    shape = RoundedCornerShape(14.dp)
  ) {
    Text("退出登录", color = cf.danger, fontSize = 13.5.sp)
  }
}
