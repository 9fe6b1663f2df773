/*
 * Turns a rayon toggle on one row into a support action for that row's book. The caller's shared
 * state goes unchanged to supportScreenRun, which does the work.
 */
package com.welrorel.app.ui.support

import androidx.compose.runtime.MutableState

import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportDesk
import com.welrorel.app.data.SupportRayon

import kotlinx.coroutines.CoroutineScope

/** Sends a rayon action for the book of this row. */
internal class RayonActionHandler(
    private val row: SupportRayon,
    private val scope: CoroutineScope,
    private val ask: MutableState<SupportAsk?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val state: AppState,
    private val desk: MutableState<SupportDesk?>,
) : (String, Boolean) -> Unit {
    override fun invoke(act: String, value: Boolean) {
        // The request targets "book" by the row slug, with an empty fourth argument and on set to
        // the toggle value, and it is passed as already confirmed.
        supportScreenRun(
            scope, ask, busy, error, notice, state, desk,
            SupportAsk(act, "book", row.slug, "", on = value), confirmed = true,
        )
    }
}
