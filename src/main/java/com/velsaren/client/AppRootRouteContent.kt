/*
 * Draws the screen for a given Route and turns each screen's callbacks into writes to the shared
 * route and tab states. invoke draws whatever route it is passed rather than reading routeState
 * itself, and callbacks change screens only by assigning routeState and tabState through setRoute
 * and setTab. Main hosts the tab pages, animated between tabs, under a fixed bottom bar. Every
 * other route is a full-screen overlay with its own BackHandler: Chat returns to the route it
 * carries, and the rest call the shared back lambda.
 */
package com.velsaren.client

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.velsaren.client.data.Repository
import com.velsaren.client.ui.auth.AuthScreen
import com.velsaren.client.ui.author.AuthorScreen
import com.velsaren.client.ui.detail.CommentsScreen
import com.velsaren.client.ui.dm.ChatScreen
import com.velsaren.client.ui.dm.DmListScreen
import com.velsaren.client.ui.publish.PublishScreen
import com.velsaren.client.ui.settings.FollowsScreen
import com.velsaren.client.ui.settings.SettingsScreen

// Содержимое текущего маршрута.
// NAV (вкладки): состояние каждой вкладки хранится в tabStateHolder, переключение
// анимируется; statusBarsPadding и нижняя панель — вне AnimatedContent.
internal class AppRootRouteContent(
    private val repository: Repository,
    private val back: () -> Unit,
    private val routeState: MutableState<Route>,
    private val tabState: MutableState<Int>,
    private val tabStateHolder: SaveableStateHolder,
) {
    /**
     * Each branch except Auth wraps its screen in the same full-size, status-bar-padded Column, so
     * a new overlay route should follow that shape to keep the system bar inset.
     */
    @Composable
    operator fun invoke(routed: Route) {
        when (routed) {
            is Route.Auth -> {
                // Системный «Назад» из логина — на предыдущий экран.
                BackHandler { back() }
                // On success the route is written before the tab in one callback, so Main opens
                // directly on TAB_ME rather than on the last selected tab.
                AuthScreen(
                    repo = repository,
                    onDone = { setRoute(routeState, Route.Main); setTab(tabState, TAB_ME) },
                    onBack = back,
                )
            }

            // Main installs no BackHandler, so a back press here is left to whatever handles it
            // outside this class.
            Route.Main -> {
                // Оболочка (Column + нижняя панель) статична; анимируется только содержимое вкладки.
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // The content lambda gets each state's own tab value, so during a switch
                        // the old page keeps drawing its tab and fades out in 160 ms while the new
                        // one fades in over 220 ms from 98.5% scale.
                        AnimatedContent(
                            targetState = currentTab(tabState),
                            modifier = Modifier.fillMaxSize(),
                            transitionSpec = {
                                (fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.985f)) togetherWith
                                        fadeOut(tween(160))
                            },
                            label = "tabSwitch",
                        ) { tab ->
                            TabHost(repository, tab)
                        }
                    }
                    // The tab is read directly, not through the animation, so the selected item
                    // changes at once while pages still crossfade. Selecting writes tabState,
                    // which retargets the AnimatedContent above.
                    BottomBar(
                        tab = currentTab(tabState),
                        unreadNotifications = repository.unreadNotifs,
                        unreadMessages = repository.unreadDms,
                        onSelect = { tab -> setTab(tabState, tab) },
                    )
                }
            }

            is Route.AuthorPage -> {
                // оверлейный экран со своим «Назад».
                BackHandler { back() }
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    // A DM opened from a profile stores AuthorPage with the same author id as its
                    // return route, so back in that chat lands on this profile again.
                    AuthorScreen(
                        repo = repository,
                        authorId = routed.authorId,
                        onBack = back,
                        onOpenWork = { work -> setRoute(routeState, Route.Comments(work)) },
                        onOpenDm = { a ->
                            setRoute(
                                routeState,
                                Route.Chat(a.id, a.name, a.color, back = Route.AuthorPage(a.id))
                            )
                        },
                        onNeedLogin = { setRoute(routeState, Route.Auth) },
                    )
                }
            }

            is Route.Settings -> {
                BackHandler { back() }
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    // The notifications row does not open a route of its own. It switches to Main
                    // on tab 3 instead.
                    SettingsScreen(
                        repo = repository,
                        onBack = back,
                        onOpenMe = { id -> setRoute(routeState, Route.AuthorPage(id)) },
                        onOpenFollows = { setRoute(routeState, Route.Follows) },
                        onOpenNotifications = { setRoute(routeState, Route.Main); setTab(tabState, TAB_NOTIF) },
                        onOpenDmList = { setRoute(routeState, Route.DmList) },
                    )
                }
            }

            is Route.DmList -> {
                BackHandler { back() }
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    // Chats opened from the list pass no back argument, so they return to whatever
                    // Route.Chat uses by default.
                    DmListScreen(
                        repository = repository,
                        onBack = back,
                        onOpenChat = { c ->
                            setRoute(routeState, Route.Chat(c.peerId, c.peerName, c.peerColor))
                        },
                        onLogin = { setRoute(routeState, Route.Auth) },
                    )
                }
            }

            is Route.Chat -> {
                // Назад — в тот экран, откуда чат открыт.
                val exit = remember(routed) { { setRoute(routeState, routed.back) } }
                // exit is remembered per Chat route, so BackHandler keeps one lambda across
                // recompositions and gets a new one only when the route, and so its return target,
                // changes.
                BackHandler(onBack = exit)
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    ChatScreen(
                        repository = repository,
                        peerId = routed.peerId,
                        peerName = routed.peerName,
                        peerColor = routed.peerColor,
                        onBack = { setRoute(routeState, routed.back) },
                        onOpenProfile = { id -> setRoute(routeState, Route.AuthorPage(id)) },
                    )
                }
            }

            is Route.Follows -> {
                BackHandler { back() }
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    // Picking an author replaces Follows with AuthorPage; no stack is kept here,
                    // so leaving that profile relies on the shared back lambda.
                    FollowsScreen(
                        repo = repository,
                        onBack = back,
                        onOpenAuthor = { id -> setRoute(routeState, Route.AuthorPage(id)) },
                    )
                }
            }

            is Route.Comments -> {
                BackHandler { back() }
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    // Login swaps to Auth; after a successful login Auth opens Main on TAB_ME, not
                    // these comments.
                    CommentsScreen(
                        repository = repository,
                        work = routed.work,
                        onBack = back,
                        onLogin = { setRoute(routeState, Route.Auth) },
                    )
                }
            }

            is Route.Edit -> {
                BackHandler { back() }
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    // PublishScreen gets no onBack, so leaving without publishing goes only
                    // through the BackHandler above. A successful publish lands on Main with
                    // TAB_ME, as a finished login does.
                    PublishScreen(
                        repo = repository,
                        onPublished = { setRoute(routeState, Route.Main); setTab(tabState, TAB_ME) },
                        onNeedLogin = { setRoute(routeState, Route.Auth) },
                        editing = routed.work,
                    )
                }
            }
        }
    }

    // The tab page, wrapped in its own saved state by AppRootTabContent.
    @Composable
    private fun AnimatedContentScope.TabHost(repository: Repository, tab: Int) =
        AppRootTabContent(tabStateHolder, repository, routeState, tabState, tab)
}

/**
 * Any Route is accepted, and nothing is recorded as history: the previous route is simply
 * overwritten.
 */
internal fun setRoute(routeState: MutableState<Route>, r: Route) { routeState.value = r }

/**
 * No range check is made; the value reaches AnimatedContent and BottomBar as is.
 */
internal fun setTab(tabState: MutableState<Int>, n: Int) { tabState.value = n }

/**
 * Reading value inside a composable subscribes it to tab changes, which is how AnimatedContent and
 * BottomBar follow setTab.
 */
internal fun currentTab(tabState: MutableState<Int>): Int = tabState.value
