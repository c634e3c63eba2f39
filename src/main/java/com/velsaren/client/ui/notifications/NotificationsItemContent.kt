/*
 * Renders one notification row of a lazy list: each call looks up the notification at the given
 * index, builds a remembered click handler from the shared scope, repository, callbacks, list
 * state and snackbar host, and passes both to NotifRow.
 */
package com.velsaren.client.ui.notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.velsaren.client.data.Author
import com.velsaren.client.data.Notif
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import kotlinx.coroutines.CoroutineScope

internal class NotificationsItemContent(
    private val items: List<Notif>,
    private val coroutineScope: CoroutineScope,
    private val repository: Repository,
    private val onOpenDm: (Author) -> Unit,
    private val onOpenWork: (Work) -> Unit,
    private val listState: MutableState<List<Notif>>,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size; any other value throws
        // IndexOutOfBoundsException.
        val notif = items[index]
        // animateItem is an extension on LazyItemScope, so run supplies that scope as receiver,
        // letting the row animate when inserted, removed or moved.
        val modifier = lazyItemScope.run { Modifier.animateItem() }
        // The click handler is rebuilt only when the notification or its callbacks change.
        val onClick = remember(notif, coroutineScope, repository, onOpenDm, onOpenWork) {
            NotifClickHandler(coroutineScope, notif, onOpenDm, listState, repository, onOpenWork, snackbarHostState)
        }
        NotifRow(n = notif, onClick = onClick, modifier = modifier)
    }
}
