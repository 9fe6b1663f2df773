/*
 * Renders the featured book's poster as a lazy-list item whose click opens that book's route
 * through AppState. The click lambda is remembered in the composer and reused until either the
 * state or the featured book changes instance.
 */
package com.welrorel.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Book
import com.welrorel.app.ui.Route

internal class FeaturedPosterItem(
    private val featured: Book,
    private val state: AppState,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: Composer,
        p3: Int,
    ) {
        // With p3 = 0x10 and a skipping composer, the poster is skipped. Any other value in the
        // two masked bits draws it.
        if ((p3 and 0x11) == 0x10 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1491221700,
                p3,
                -1,
                "com.welrorel.app.ui.home.HomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:105)",
            )
        }
        p2.startReplaceGroup(924129792)
        // This uses or rather than ||, so both comparisons are made on every pass, even when the
        // first already reports a change. A new featured book therefore builds a lambda that reads
        // the new slug.
        val changed = p2.changedInstance(state) or p2.changedInstance(featured)
        val remembered = p2.rememberedValue()
        val onClick: () -> Unit
        if (changed || remembered === Composer.Empty) {
            onClick = { state.go(Route.Book(featured.slug)) }
            p2.updateRememberedValue(onClick)
        } else {
            onClick = remembered as () -> Unit
        }
        p2.endReplaceGroup()
        val body: @Composable () -> Unit = { FeaturedPoster(featured, onClick) }
        (body as Any as (Composer, Int) -> Unit)(p2, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
