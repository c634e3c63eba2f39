/*
 * Deletes one work through the repository, then reports the result by writing a message into a
 * shared text state.
 */
package com.velsaren.client.ui.profile

import androidx.compose.runtime.MutableState

import com.velsaren.client.data.Repository
import com.velsaren.client.data.Work

private class DeleteWorkAction(
  private val repo: Repository,
  private val target: Work,
  private val hint: MutableState<String>,
) {
  suspend fun run() {
    val deleted = repo.deleteWork(target)
    // A false result from the repository gets a retry message instead of the title.
    hint.value = if (deleted) "已删除「${target.title}」" else "删除失败，请稍后重试"
  }
}
