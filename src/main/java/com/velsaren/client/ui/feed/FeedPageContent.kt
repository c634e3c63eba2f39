/*
 * Renders one pager page as a WorkCard for the feed item at index, with liked and favorited flags
 * read from the repository. Like and favorite taps call onNeedLogin when logged out; otherwise the
 * toggle suspends in the given scope.
 */
package com.velsaren.client.ui.feed

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import com.velsaren.client.data.Author
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import com.velsaren.client.ui.components.WorkCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun FeedPageContent(
    repo: Repository,
    onNeedLogin: () -> Unit,
    scope: CoroutineScope,
    onOpenComments: (Work) -> Unit,
    onOpenAuthor: (Author) -> Unit,
    pagerScope: PagerScope,
    index: Int,
) {
    // Pages beyond the loaded feed render nothing
    val item = repo.feed.getOrNull(index) ?: return
    // Comment and author taps reach the caller without any login check.
    WorkCard(
        work = item,
        liked = repo.isLiked(item.id),
        favorited = repo.isFav(item.id),
        onLike = { if (!repo.loggedIn) onNeedLogin() else scope.launch { repo.toggleLike(item) } },
        onFav = { if (!repo.loggedIn) onNeedLogin() else scope.launch { repo.toggleFav(item) } },
        onComment = { onOpenComments(item) },
        onAuthor = { onOpenAuthor(item.author) },
        baseUrl = repo.api.base,
    )
}
