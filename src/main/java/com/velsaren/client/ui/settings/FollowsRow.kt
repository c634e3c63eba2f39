/*
 * Follows row: its subtitle is the size of repo.followIds, so no follows reads "0 人", and a tap
 * calls onOpenFollows.
 */
package com.velsaren.client.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable

import com.velsaren.client.data.Repository

@Composable
fun FollowsRow(repo: Repository, onOpenFollows: () -> Unit) {
    SettingRow(Icons.Filled.Person, "我的关注", "${repo.followIds.size} 人", onOpenFollows)
}
