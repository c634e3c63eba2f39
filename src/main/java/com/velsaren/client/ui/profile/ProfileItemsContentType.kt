/*
 * Adapts a per-work content-type function into an index-based lookup over the given list.
 */
package com.velsaren.client.ui.profile

import com.velsaren.client.data.Work

private class ProfileItemsContentType(
  private val contentType: (Work) -> Any?,
  private val items: List<Work>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])

}
