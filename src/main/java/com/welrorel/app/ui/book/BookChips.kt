/*
 * Emits a book's chips into the flow row in a fixed order: status, genres, fanfiction marker,
 * warnings, then reading time.
 */
package com.welrorel.app.ui.book

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.welrorel.app.data.Book
import com.welrorel.app.ui.components.BmChip

@Composable
private fun FlowRowScope.BookChips(book: Book) {
    BmChip(book.statusLabel)
    book.genres.forEach { BmChip(it, true) }
    if (book.isFanfic) BmChip("Fanfiction")
    book.warnings.forEach { BmChip(it.label) }
    // Zero or negative minutes show no chip.
    if (book.readMinutes > 0) BmChip("${book.readMinutes} min", true)
}
