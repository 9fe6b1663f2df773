/*
 * Turns a per-profile key function into an index-based one over a fixed profile list.
 */
package com.welrorel.app.ui.support

import com.welrorel.app.data.SupportProfile

internal class SupportProfileItemKey(
    private val key: Function1<SupportProfile, Any>,
    private val items: List<SupportProfile>,
) : Function1<Int, Any> {
    /**
     * Throws when index is outside items.
     */
    override operator fun invoke(
        index: Int,
    ): Any = key(items[index])
}
