package com.velsaren.client.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable

import com.velsaren.client.data.Repository

private class FollowsRow(private val repo: Repository, private val onOpenFollows: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingRow(Icons.Filled.Person, "我的关注", "${repo.followIds.size} 人", onOpenFollows)
    }
}
