/*
 * Forwards every argument unchanged and in the same order to chatScreenLoadLatest, so callers can
 * start the latest-page load through this parameter list.
 */
package com.velsaren.client.ui.dm

import com.velsaren.client.data.DmMessage
import com.velsaren.client.data.Repository

internal suspend fun chatLoadLatest(
  repo: Repository,
  peerId: String,
  msgs: androidx.compose.runtime.snapshots.SnapshotStateList<DmMessage>,
  loading: androidx.compose.runtime.MutableState<Boolean>,
  err: androidx.compose.runtime.MutableState<String?>,
  hasMore: androidx.compose.runtime.MutableState<Boolean>,
  scrollToEnd: androidx.compose.runtime.MutableState<Boolean>,
) = chatScreenLoadLatest(repo, peerId, msgs, loading, err, hasMore, scrollToEnd)
