package com.welrorel.app.ui.home

import com.welrorel.app.data.Book

/** Maps a list index to the content type of the shelf entry at that index. */
class HomeShelfContentType(
    private val contentType: Function1<Map.Entry<String, List<Book>>, Any?>,
    private val entries: List<Map.Entry<String, List<Book>>>,
) : Function1<Int, Any?> {
    /**
     * Throws if index is outside the entries list; callers should pass only indices below the entries
     * count.
     */
    override fun invoke(index: Int): Any? = contentType(entries[index])
}
