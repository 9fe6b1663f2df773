/*
 * Adapts a per-item key function into a lookup by index.
 */
package com.welrorel.app.ui.support

class IndexedItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
