/*
 * Maps an index to contentType applied to the item at that index; an index outside items throws.
 */
package com.welrorel.app.ui.support

class SupportScreenContentType3(val contentType: (Any?) -> Any?, val items: List<Any?>) :
  Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
