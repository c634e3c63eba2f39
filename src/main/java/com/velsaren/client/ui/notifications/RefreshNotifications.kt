/*
 * Reloads notifications by handing loadNotifications setters that write loading, error and list
 * results into the matching Compose states.
 */
package com.velsaren.client.ui.notifications

import androidx.compose.runtime.MutableState
import com.velsaren.client.data.Notif

suspend fun refreshNotifications(repo: com.velsaren.client.data.Repository, loading: MutableState<Boolean>, err: MutableState<String?>, list: MutableState<List<Notif>>) { loadNotifications(repo, { loading.value = it }, { err.value = it }, { list.value = it }) }
