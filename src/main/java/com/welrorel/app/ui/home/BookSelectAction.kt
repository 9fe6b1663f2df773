/*
 * Binds one book to a callback so that a click passes that book to onBook.
 */
package com.welrorel.app.ui.home

import com.welrorel.app.data.Book

internal class BookSelectAction(
    private val onBook: Function1<Book, Unit>,
    private val book: Book,
) : Function0<Unit> {
    override fun invoke() {
        onBook(book)
    }
}
