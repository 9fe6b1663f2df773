/*
 * Posts the trimmed draft and shows the returned list, or sets a readable error instead.
 */
package com.welrorel.app.ui.atelier

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Communique
import com.welrorel.app.data.friendlyAny

internal suspend fun submitCommunique(
    state: AppState,
    draftState: MutableState<String>,
    commsState: MutableState<List<Communique>>,
    errorState: MutableState<String>,
) {
    try {
        val next = state.api.postCommunique(draftState.value.trim())
        commsState.value = next
        // Cleared only after a successful post, so a failed send keeps the typed text.
        draftState.value = ""
    } catch (e: Exception) {
        errorState.value = e.friendlyAny()
    }
}
