/*
 * Renders one row of a lazy profile list by looking up the work at the given index and opening it
 * on click. For the user's own works, edit and delete buttons go in the row's trailing slot.
 * Delete does not remove anything here; it only stores the work in a shared pending state.
 */
package com.velsaren.client.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.velsaren.client.data.Work
import com.velsaren.client.ui.components.MiniWorkRow
import com.velsaren.client.ui.theme.cf

private class ProfileItem(
  private val items: List<Work>,
  private val onOpenWork: (Work) -> Unit,
  private val myId: String?,
  private val tab: MutableState<Int>,
  private val onEditWork: (Work) -> Unit,
  private val pendingDelete: MutableState<Work?>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    // The index must lie within items, or this lookup throws.
    val w = items[i]
    // Edit and delete actions are shown only for the user's own works on the first tab.
    val trailing: (@Composable () -> Unit)? = if (tab.value == 0 && myId != null && w.author.id == myId) {
      {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
          SmallAction("编辑", Icons.Filled.Edit, cf.accent) { onEditWork(w) }
          SmallAction("删除", Icons.Filled.Delete, MaterialTheme.colorScheme.error) { pendingDelete.value = w }
        }
      }
    } else { null }
    // When trailing is null, the row shows no actions, for example on any tab other than 0 or when
    // myId is null.
    MiniWorkRow(w, onClick = { onOpenWork(w) }, trailing = trailing)
  }
}
