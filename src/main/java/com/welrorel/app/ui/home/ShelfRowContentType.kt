package com.welrorel.app.ui.home

import com.welrorel.app.data.Book

/** Maps a list index to the content type of the book at that index. */
class ShelfRowContentType(
    private val contentType: Function1<Book, Any?>,
    private val books: List<Book>,
) : Function1<Int, Any?> {
    /**
     * Throws if index is outside the books list; callers should pass only indices below its size.
     */
    override fun invoke(index: Int): Any? = contentType(books[index])
}
