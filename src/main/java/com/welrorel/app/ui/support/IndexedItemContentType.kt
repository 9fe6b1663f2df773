/*
 * Adapts a per-item content-type function into a lookup by index.
 */
package com.welrorel.app.ui.support

class IndexedItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
