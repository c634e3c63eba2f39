/*
 * Adapts a block of lazy-list content into a function object. When the list scope invokes it, it
 * reads the current profiles from the list state. It then hands them to FollowsItemContent along
 * with the coroutine scope, the repository and a click handler that passes each clicked profile's
 * id to onAuthorClick. Only list, onAuthorClick, scope and repository are read by invoke.
 */
package com.velsaren.client.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.velsaren.client.data.Author
import com.velsaren.client.data.PublicProfile
import com.velsaren.client.data.Repository
import kotlinx.coroutines.CoroutineScope

class FollowsListContent(
    private val author: Author,
    private val repository: Repository,
    private val onAuthorClick: (String) -> Unit,
    private val onRefresh: () -> Unit,
    private val onLoadMore: () -> Unit,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val list: MutableState<List<PublicProfile>>,
    private val query: MutableState<String>,
    private val page: MutableState<Int>,
    private val selected: MutableState<Set<String>>,
    private val pending: MutableState<Set<String>>,
) : Function1<LazyListScope, Unit> {
    /**
     * list.value is read on each call rather than at construction, so every run uses whatever list
     * the state holds at that moment.
     */
    override fun invoke(listScope: LazyListScope) {
        // Emits the followed-profile rows of the captured list into the list scope.
        listScope.FollowsItemContent(list.value, { onAuthorClick(it.id) }, scope, repository)
    }
}
