/*
 * Draws the top block of the support list: title, lead text, the current error and notice, and,
 * while a SupportAsk is held in askState, its label with Confirmer and Annuler buttons. Confirmer
 * sends that pending question back through supportScreenRun with confirmed = true, using the same
 * state holders the action classes receive, while Annuler only clears askState. Both buttons are
 * disabled while busy is true, so the question cannot be sent again or dismissed during a run.
 */
package com.welrorel.app.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportDesk
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.CoroutineScope

internal class SupportScreenHeaderItem(
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val askState: MutableState<SupportAsk?>,
    private val scope: CoroutineScope,
    private val state: AppState,
    private val busy: MutableState<Boolean>,
    private val desk: MutableState<SupportDesk?>,
) {
    /**
     * The body reads each holder's value during composition, so the header recomposes whenever
     * error, notice, askState or busy changes.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PageTitle("Support")
            Lead("Signalements, contact, rayons et annonces.")
            ErrorLine(error.value)
            // A blank notice draws nothing, while ErrorLine always receives the error string,
            // whatever it holds.
            if (notice.value.isNotBlank()) Text(notice.value, color = colors.accent, style = BmType.ui)
            // A pending question is shown with its confirm / cancel buttons
            askState.value?.let { question ->
                Text(question.label, color = colors.muted, style = BmType.ui)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    BmButton(
                        "Confirmer",
                        primary = true,
                        onClick = {
                            supportScreenRun(
                                scope,
                                askState,
                                busy,
                                error,
                                notice,
                                state,
                                desk,
                                question,
                                confirmed = true
                            )
                        },
                        enabled = !busy.value
                    )
                    // Cancelling only drops the pending question; error, notice and busy keep
                    // their current values.
                    BmButton("Annuler", onClick = { askState.value = null }, enabled = !busy.value)
                }
            }
        }
    }
}
