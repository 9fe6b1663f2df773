/*
 * Draws one home shelf as a lazy-list item. It picks the entry at the given index, derives a label
 * and whether the shelf can be tapped, and passes a remembered BookTapHandler to ShelfRow. Both
 * replace groups opened here must be closed before tracing ends.
 */
package com.welrorel.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Book

class HomeShelfItem(
    private val entries: List<Map.Entry<String, List<Book>>>,
    private val state: AppState,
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
        // Flag bits are filled in only when the caller left them zero. With p4 = 0x80 and neither
        // the scope nor the index changed, p4 becomes 0x92, which meets the skip test below. A
        // changed index gives 0xA2, and the shelf is drawn.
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
        // This throws if the index is past the end of entries.
        val entry = entries[index]
        p3.startReplaceGroup(-841202187)
        val key = entry.key
        val shelfBooks = entry.value

        // The "soon" shelf is not clickable.
        val clickable = key != "soon"
        // When the lookup gives null for this key, the raw key is shown instead.
        val label = shelfLabels[key] ?: key
        p3.startReplaceGroup(527056688)
        // The handler is rebuilt only when clickability or the state instance changes.
        val changed = p3.changed(clickable) or p3.changedInstance(state)
        val remembered = p3.rememberedValue()
        val onBook: (Book) -> Unit
        if (changed || remembered === Composer.Empty) {
            onBook = BookTapHandler(clickable, state)
            p3.updateRememberedValue(onBook)
        } else {
            onBook = remembered as (Book) -> Unit
        }
        p3.endReplaceGroup()
        val body: @Composable () -> Unit = { ShelfRow(label, shelfBooks, clickable, null, onBook) }
        (body as Any as (Composer, Int) -> Unit)(p3, 0)
        p3.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
