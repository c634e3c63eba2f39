/*
 * Direct-message row: it shows repo.unreadDms as an unread count when above zero, otherwise a
 * no-unread label.
 */
package com.velsaren.client.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.runtime.Composable

import com.velsaren.client.data.Repository

@Composable
fun DmRow(repo: Repository, onOpenDmList: () -> Unit) {
    SettingRow(Icons.Filled.Email, "私信", if (repo.unreadDms > 0) "${repo.unreadDms} 条未读" else "无未读", onOpenDmList)
}
