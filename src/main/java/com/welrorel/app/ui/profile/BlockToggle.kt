/*
 * Asks the API to toggle blocking of a profile and puts the returned state into the shown profile,
 * or puts a readable message into the error state on failure.
 */
package com.welrorel.app.ui.profile

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.ProfileData
import com.welrorel.app.data.friendlyAny

internal suspend fun blockToggle(
    state: AppState,
    pseudo: String,
    p: ProfileData,
    dataState: MutableState<ProfileData?>,
    errorState: MutableState<String?>
) {
    try {
        // The current flag goes with the pseudo, and the copy below keeps whatever value the call
        // returns.
        val blocked = state.api.block(pseudo, p.isBlocked)
        dataState.value = p.copy(isBlocked = blocked)
        errorState.value = ""
    } catch (e: Exception) { errorState.value = e.friendlyAny() }
}
