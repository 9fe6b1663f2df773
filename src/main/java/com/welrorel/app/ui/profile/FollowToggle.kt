/*
 * Toggles following a profile through the API, then updates the shown profile's follow flag and
 * follower count from the returned state, or shows a readable error if the call throws.
 */
package com.welrorel.app.ui.profile

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.ProfileData
import com.welrorel.app.data.friendlyAny

internal suspend fun followToggle(
    state: AppState,
    pseudo: String,
    p: ProfileData,
    dataState: MutableState<ProfileData?>,
    errorState: MutableState<String?>
) {
    try {
        val following = state.api.follow(pseudo, p.isFollowing)
        // The count changes only if the returned state differs from before: false to true gives
        // +1, true to false gives -1, and an unchanged answer gives 0.
        val delta = if (following && !p.isFollowing) 1 else if (!following && p.isFollowing) -1 else 0
        dataState.value = p.copy(isFollowing = following, followers = p.followers + delta)
        errorState.value = ""
    } catch (e: Exception) { errorState.value = e.friendlyAny() }
}
