/*
 * Turns a key function on any item into an index-based one over a fixed list.
 */
package com.welrorel.app.ui.support

internal class SupportItemKey2(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(
        index: Int,
    ): Any = key(items[index])
}
