/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.welrorel.app.ui.support

internal object SupportItemNoContentType17 : Function1<Any?, Nothing?> {
    override operator fun invoke(it: Any?): Nothing? = null
}
