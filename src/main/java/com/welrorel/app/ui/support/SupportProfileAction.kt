/*
 * Forwards any action name on a profile to supportScreenRun as a "profile" SupportAsk keyed by the
 * pseudo, with an empty prompt and confirmed set to true.
 */
package com.welrorel.app.ui.support

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportDesk
import com.welrorel.app.data.SupportProfile
import kotlinx.coroutines.CoroutineScope

internal class SupportProfileAction(
    private val item: SupportProfile,
    private val scope: CoroutineScope,
    private val ask: MutableState<SupportAsk?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val state: AppState,
    private val desk: MutableState<SupportDesk?>,
) :
    Function1<String, Unit> {
    /**
     * Unlike the book and comment actions, no act here gets a prompt, whatever its name.
     */
    override fun invoke(act: String) = supportScreenRun(
        scope, ask, busy, error, notice, state, desk,
        SupportAsk(act, "profile", item.pseudo, ""),
        true,
    )
}
