/*
 * Turns a per-feedback key function into an index-based one over a fixed feedback list.
 */
package com.welrorel.app.ui.support

import com.welrorel.app.data.SupportFeedback

internal class SupportFeedbackItemKey(
    private val key: Function1<SupportFeedback, Any>,
    private val items: List<SupportFeedback>,
) : Function1<Int, Any> {
    /**
     * Throws when index is outside items.
     */
    override operator fun invoke(
        index: Int,
    ): Any = key(items[index])
}
