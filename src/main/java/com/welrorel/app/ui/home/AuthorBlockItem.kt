/*
 * Renders the author block as one lazy-list item, passing AuthorBlock a tap callback that opens
 * the tapped author's profile route through the shared AppState. The callback is stored in the
 * composer's remembered slot and rebuilt only when the state instance changes, so later passes
 * reuse the same lambda.
 */
package com.welrorel.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.welrorel.app.data.AppState
import com.welrorel.app.data.AuthorCard
import com.welrorel.app.ui.Route

internal class AuthorBlockItem(
    private val authors: List<AuthorCard>,
    private val state: AppState,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: Composer,
        p3: Int,
    ) {
        // With p3 = 0x10 the masked value is 0x10, so a skipping composer skips the body; with
        // 0x11 or 0 the block is drawn. This return comes before traceEventStart, so no trace end
        // is left unmatched.
        if ((p3 and 0x11) == 0x10 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(786867752, p3, -1, "com.welrorel.app.ui.home.HomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:115)")
        }
        p2.startReplaceGroup(924145343)
        val changed = p2.changedInstance(state)
        val remembered = p2.rememberedValue()
        val onAuthor: (AuthorCard) -> Unit
        if (changed || remembered === Composer.Empty) {
            onAuthor = { a -> state.go(Route.Profile(a.pseudo)) }
            p2.updateRememberedValue(onAuthor)
        } else {
            onAuthor = remembered as (AuthorCard) -> Unit
        }
        p2.endReplaceGroup()
        val body: @Composable () -> Unit = { AuthorBlock(authors, onAuthor) }
        (body as Any as (Composer, Int) -> Unit)(p2, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
