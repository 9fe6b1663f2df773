package com.welrorel.app.ui.home

import com.welrorel.app.data.AppState
import com.welrorel.app.data.Book
import com.welrorel.app.ui.Route

/** Navigates to the tapped book only when the shelf is clickable. */
internal class BookTapHandler(
    private val clickable: Boolean,
    private val state: AppState,
) : Function1<Book, Unit> {
    /**
     * Taps on a non-clickable shelf are ignored here as well, not only in the row.
     */
    override fun invoke(b: Book) {
        if (clickable) state.go(Route.Book(b.slug))
    }
}
