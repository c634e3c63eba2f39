/*
 * Builds a lazy-list item lambda that draws the message at index i as a Bubble, marking it mine
 * when from equals myId.
 */
package com.velsaren.client.ui.dm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.velsaren.client.data.DmMessage

internal fun chatItemContent(items: List<DmMessage>, myId: String): @Composable LazyItemScope.(Int) -> Unit =
    { i ->
        val m = items[i]
        Bubble(m, isMine = m.from == myId)
    }
