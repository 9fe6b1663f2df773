/*
 * Wraps one book report as a click callback that forwards an action name, with the shared screen
 * state, to supportScreenRun as a "book" SupportAsk keyed by the book's slug.
 */
package com.welrorel.app.ui.support

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportBookReport
import com.welrorel.app.data.SupportDesk
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing Function1 lets an instance be passed wherever a (String) -> Unit handler is
 * expected, with the book and state holders captured at construction.
 */
internal class SupportBookAction(
    private val item: SupportBookReport,
    private val scope: CoroutineScope,
    private val ask: MutableState<SupportAsk?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val state: AppState,
    private val desk: MutableState<SupportDesk?>,
) :
    Function1<String, Unit> {
    // Deleting a book asks for confirmation first; other actions run directly
    override fun invoke(act: String) = supportScreenRun(
        scope, ask, busy, error, notice, state, desk,
        SupportAsk(act, "book", item.slug, if (act == "delete_book") "Retirer « ${item.title} » du catalogue ?" else ""),
        confirmed = act != "delete_book",
    )
}
