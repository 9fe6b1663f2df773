/*
 * Turns a per-report key function into an index-based one over a fixed report list.
 */
package com.welrorel.app.ui.support

import com.welrorel.app.data.SupportBookReport

internal class SupportBookReportItemKey(
    private val key: Function1<SupportBookReport, Any>,
    private val items: List<SupportBookReport>,
) : Function1<Int, Any> {
    /**
     * Throws when index is outside items.
     */
    override operator fun invoke(
        index: Int,
    ): Any = key(items[index])
}
