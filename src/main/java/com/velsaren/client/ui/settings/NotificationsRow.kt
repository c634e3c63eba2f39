package com.velsaren.client.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable

import com.velsaren.client.data.Repository

private class NotificationsRow(private val repo: Repository, private val onOpenNotifications: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingRow(Icons.Filled.Notifications, "通知中心", if (repo.unreadNotifs > 0) "${repo.unreadNotifs} 条未读" else "无未读", onOpenNotifications)
    }
}
