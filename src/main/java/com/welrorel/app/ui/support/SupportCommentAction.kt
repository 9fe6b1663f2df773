/*
 * Turns an action name on a comment into a "comment" SupportAsk keyed by the comment's target and
 * forwards it, with the screen's shared state holders, to supportScreenRun.
 */
package com.welrorel.app.ui.support

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportComment
import com.welrorel.app.data.SupportDesk
import kotlinx.coroutines.CoroutineScope

internal class SupportCommentAction(
    private val item: SupportComment,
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
     * Only "delete_comment" gets a prompt text, and every other act gets an empty one; no
     * confirmed argument is given, so supportScreenRun's default for that parameter applies.
     */
    override fun invoke(act: String) = supportScreenRun(
        scope, ask, busy, error, notice, state, desk,
        SupportAsk(act, "comment", item.target, if (act == "delete_comment") "Retirer ce commentaire ?" else ""),
    )
}
