/*
 * Suspend wrapper that passes the repository and the loading, error and list states unchanged to
 * followsScreenLoad.
 */
package com.velsaren.client.ui.settings

import androidx.compose.runtime.MutableState
import com.velsaren.client.data.PublicProfile
import com.velsaren.client.data.Repository

suspend fun followsScreenLoadBlock(repository: Repository, loading: MutableState<Boolean>, error: MutableState<String?>, list: MutableState<List<PublicProfile>>) {
    followsScreenLoad(repository, loading, error, list)
}
