package com.welrorel.app.ui.home

import com.welrorel.app.data.Book

/** Maps a list index to the key of the book at that index. */
class ShelfRowKey(
    private val key: Function1<Book, Any>,
    private val books: List<Book>,
) : Function1<Int, Any> {
    /**
     * Throws if the index is outside the books list; callers should pass only indices below its
     * size.
     */
    override fun invoke(index: Int): Any = key(books[index])
}
