/*
 * Turns a per-feedback content-type function into an index-based one over a fixed feedback list.
 */
package com.welrorel.app.ui.support

import com.welrorel.app.data.SupportFeedback

internal class SupportFeedbackItemContentType(
    private val contentType: Function1<SupportFeedback, Any?>,
    private val items: List<SupportFeedback>,
) : Function1<Int, Any?> {
    /**
     * Throws when index is outside items.
     */
    override operator fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
