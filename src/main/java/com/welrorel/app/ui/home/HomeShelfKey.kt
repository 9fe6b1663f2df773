package com.welrorel.app.ui.home

import com.welrorel.app.data.Book

/** Maps a list index to the key of the shelf entry at that index. */
class HomeShelfKey(
    private val key: Function1<Map.Entry<String, List<Book>>, Any>,
    private val entries: List<Map.Entry<String, List<Book>>>,
) : Function1<Int, Any> {
    /**
     * Throws if the index is outside the entries list; the lazy list is expected to ask only for
     * indices below its count.
     */
    override fun invoke(index: Int): Any = key(entries[index])
}
