/*
 * Single shared function that ignores its argument and always returns null.
 */
package com.welrorel.app.ui.support

object SupportScreenNullContentType5 : Function1<Any?, Nothing?> {
  override fun invoke(it: Any?): Nothing? = null
}
