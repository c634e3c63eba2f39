/*
 * Notification-center row: it shows repo.unreadNotifs as an unread count when above zero,
 * otherwise a no-unread label, and a tap calls onOpenNotifications.
 */
package com.velsaren.client.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable

import com.velsaren.client.data.Repository

@Composable
fun NotificationsRow(repo: Repository, onOpenNotifications: () -> Unit) {
    SettingRow(Icons.Filled.Notifications, "通知中心", if (repo.unreadNotifs > 0) "${repo.unreadNotifs} 条未读" else "无未读", onOpenNotifications)
}
