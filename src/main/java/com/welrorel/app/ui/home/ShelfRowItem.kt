/*
 * Draws one book cover in a shelf row as a lazy-list item, with an optional subtitle from noteFor
 * and a remembered click action that hands the book to onBook. The action is built even when
 * clickable is false; clickable is only passed on as clickEnabled.
 */
package com.welrorel.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.welrorel.app.data.Book
import com.welrorel.app.ui.components.BookCover

class ShelfRowItem(
    private val books: List<Book>,
    private val noteFor: Function1<Book, Pair<String, Boolean>?>?,
    private val onBook: Function1<Book, Unit>,
    private val clickable: Boolean,
) : Function4<LazyItemScope?, Int, Composer, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope?,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        var p4 = p4
        val index = p2
        sourceInformation(p3, "C152@7074L22:LazyDsl.kt#428nma")
        // Starting from p4 = 0, these steps give 0x12, which never meets the 0x92 skip pattern, so
        // skipping needs the caller to set 0x80.
        if ((p4 and 6) == 0) {
            if (p3.changed(p1)) p4 = p4 or 4 else p4 = p4 or 2
        }
        if ((p4 and 0x30) == 0) {
            if (p3.changed(index)) p4 = p4 or 32 else p4 = p4 or 16
        }
        if ((p4 and 0x93) == 0x92 && p3.skipping) {
            p3.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, p4, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // This throws if the index is past the end of books.
        val book = books[index]
        p3.startReplaceGroup(-713686138)
        // With noteFor null, note is null, so the cover gets no subtitle and subtitleAccent is
        // false. A pair whose second value is false also leaves it false.
        val note = noteFor?.invoke(book)
        p3.startReplaceGroup(-1547039346)
        // A new onBook callback or a different book instance rebuilds the BookSelectAction.
        // Otherwise the remembered one is reused.
        val changed = p3.changed(onBook) or p3.changedInstance(book)
        val remembered = p3.rememberedValue()
        val onClick: () -> Unit
        if (changed || remembered === Composer.Empty) {
            onClick = BookSelectAction(onBook, book)
            p3.updateRememberedValue(onClick)
        } else {
            onClick = remembered as () -> Unit
        }
        p3.endReplaceGroup()
        val body: @Composable () -> Unit = {
            BookCover(book, onClick = onClick, clickEnabled = clickable,
                subtitle = note?.first, subtitleAccent = note?.second == true)
        }
        (body as Any as (Composer, Int) -> Unit)(p3, 0)
        p3.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
