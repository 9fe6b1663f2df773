/*
 * A key function that gives null for every item it is passed.
 */
package com.welrorel.app.ui.support

object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
