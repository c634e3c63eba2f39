/*
 * Picks the screen for a main tab number and hands it callbacks that navigate by writing
 * routeState or switch tabs by writing tabState. Each callback is wrapped in remember without
 * keys, so it keeps the same lambda across recompositions and keeps the routeState and tabState
 * seen on first composition. Feed, search, publish and notifications match their constants; any
 * other number, out-of-range values included, shows the profile screen.
 */
package com.velsaren.client

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.velsaren.client.data.Author
import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work
import com.velsaren.client.ui.feed.FeedScreen
import com.velsaren.client.ui.notifications.NotificationsScreen
import com.velsaren.client.ui.profile.ProfileScreen
import com.velsaren.client.ui.publish.PublishScreen
import com.velsaren.client.ui.search.SearchScreen

/** 主界面各 Tab 的页面 */
@Composable
internal fun AppRootTabPage(
    tab: Int,
    repo: Repository,
    routeState: MutableState<Route>,
    tabState: MutableState<Int>
) {
    when (tab) {
        TAB_FEED -> {
            // The comments route carries the whole Work, while the author route carries only the
            // author's id.
            val onComments = remember { { work: Work -> routeState.value = Route.Comments(work) } }
            val onAuthor = remember { { author: Author -> routeState.value = Route.AuthorPage(author.id) } }
            val onAuth = remember { { routeState.value = Route.Auth } }
            FeedScreen(
                repo = repo,
                onOpenComments = onComments,
                onOpenAuthor = onAuthor,
                onNeedLogin = onAuth
            )
        }
        TAB_SEARCH -> {
            val onComments = remember { { work: Work -> routeState.value = Route.Comments(work) } }
            SearchScreen(repo, onComments)
        }
        TAB_PUBLISH -> {
            // After publishing, the user is sent back to the feed tab instead of being pushed to a
            // new route.
            val onPublished = remember { { tabState.value = TAB_FEED } }
            val onAuth = remember { { routeState.value = Route.Auth } }
            PublishScreen(repo, onPublished, onAuth)
        }
        TAB_NOTIF -> {
            val onBack = remember { { tabState.value = TAB_FEED } }
            val onComments = remember { { work: Work -> routeState.value = Route.Comments(work) } }
            // The chat route gets the author's id, name and colour plus Route.Main as the place to
            // return to.
            val onChat = remember {
                { author: Author ->
                    routeState.value = Route.Chat(author.id, author.name, author.color, Route.Main)
                }
            }
            val onAuth = remember { { routeState.value = Route.Auth } }
            NotificationsScreen(
                repo = repo,
                onBack = onBack,
                onOpenWork = onComments,
                onOpenDm = onChat,
                onNeedLogin = onAuth
            )
        }
        else -> {
            val onAuth = remember { { routeState.value = Route.Auth } }
            val onComments = remember { { work: Work -> routeState.value = Route.Comments(work) } }
            val onEdit = remember { { work: Work -> routeState.value = Route.Edit(work) } }
            val onDmList = remember { { routeState.value = Route.DmList } }
            // Both writes are needed: the route returns to the main tabs, and the notifications
            // tab is then selected within them.
            val onMain = remember {
                { routeState.value = Route.Main; tabState.value = TAB_NOTIF }
            }
            val onSettings = remember { { routeState.value = Route.Settings } }
            // "去发现作品" and logging out both return to the feed tab.
            val onHome = remember { { tabState.value = TAB_FEED } }
            ProfileScreen(
                repo = repo,
                onLogin = onAuth,
                onOpenWork = onComments,
                onEditWork = onEdit,
                onOpenDmList = onDmList,
                onOpenNotifications = onMain,
                onOpenSettings = onSettings,
                onBrowseAll = onHome
            )
        }
    }
}
