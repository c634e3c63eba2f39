/*
 * Wraps the page for one main tab in a saveable state provider keyed by the tab number, so each
 * tab keeps its own saved state across tab switches.
 */
package com.velsaren.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.velsaren.client.data.Repository

/** 主 Tab 内容——每个 Tab 独立保存状态 */
@Composable
internal fun AnimatedContentScope.AppRootTabContent(
    tabStateHolder: SaveableStateHolder,
    repo: Repository,
    routeState: MutableState<Route>,
    tabState: MutableState<Int>,
    tab: Int
) {
    // The tab number is the key, so two tabs with the same number would share one saved state.
    tabStateHolder.SaveableStateProvider(tab) {
        AppRootTabPage(
            tab = tab,
            repo = repo,
            routeState = routeState,
            tabState = tabState
        )
    }
}
