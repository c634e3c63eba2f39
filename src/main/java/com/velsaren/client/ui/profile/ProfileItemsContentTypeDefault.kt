/*
 * A content-type function that ignores its item and always returns null.
 */
package com.velsaren.client.ui.profile

private object ProfileItemsContentTypeDefault : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
