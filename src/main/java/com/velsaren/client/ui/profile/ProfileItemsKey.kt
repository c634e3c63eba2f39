/*
 * Turns a per-work key function into an index-based key lookup over the list.
 */
package com.velsaren.client.ui.profile

import com.velsaren.client.data.Work

private class ProfileItemsKey(
  private val key: (Work) -> Any,
  private val items: List<Work>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
