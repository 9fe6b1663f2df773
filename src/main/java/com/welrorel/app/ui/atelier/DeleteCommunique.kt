/*
 * Deletes a communique through the API and puts the returned list in commsState, or a readable
 * error in errorState.
 */
package com.welrorel.app.ui.atelier

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Communique
import com.welrorel.app.data.friendlyAny

internal suspend fun deleteCommunique(
    state: AppState,
    c: Communique,
    commsState: MutableState<List<Communique>>,
    errorState: MutableState<String>,
) {
    try {
        // On failure the list keeps its old value.
        commsState.value = state.api.deleteCommunique(c.id)
    } catch (e: Exception) {
        errorState.value = e.friendlyAny()
    }
}
