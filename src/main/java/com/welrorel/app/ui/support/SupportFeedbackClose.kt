/*
 * Closes one feedback entry by sending a "close_feedback" SupportAsk of kind "feedback" to
 * supportScreenRun, already confirmed and with an empty prompt.
 */
package com.welrorel.app.ui.support

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportDesk
import com.welrorel.app.data.SupportFeedback
import kotlinx.coroutines.CoroutineScope

internal class SupportFeedbackClose(
    private val item: SupportFeedback,
    private val scope: CoroutineScope,
    private val ask: MutableState<SupportAsk?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val state: AppState,
    private val desk: MutableState<SupportDesk?>,
) :
    Function0<Unit> {
    /**
     * The feedback id travels twice, as the string target and as the named id argument; the
     * positional true fills the same confirmed slot that the other callers name.
     */
    override fun invoke() = supportScreenRun(
        scope, ask, busy, error, notice, state, desk,
        SupportAsk("close_feedback", "feedback", item.id.toString(), "", id = item.id),
        true,
    )
}
