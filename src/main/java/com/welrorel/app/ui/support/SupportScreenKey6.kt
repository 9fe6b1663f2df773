/*
 * Maps an index to the non-null key computed from the item at that index.
 */
package com.welrorel.app.ui.support

class SupportScreenKey6(val key: (Any?) -> Any, val items: List<Any?>) : Function1<Int, Any> {
  override fun invoke(index: Int): Any = key(items[index])
}
