/*
 * Sends a like toggle for one communique and puts the returned count and flag into the profile's
 * list; any failure is swallowed.
 */
package com.welrorel.app.ui.profile

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Communique
import com.welrorel.app.data.ProfileData

internal suspend fun likeCommunique(
    state: AppState,
    c: Communique,
    p: ProfileData,
    dataState: MutableState<ProfileData?>
) {
    try {
        // The result is destructured as the new like count, then whether this user now likes it.
        val (likes, liked) = state.api.likeCommunique(c.id, c.myLike)
        val updated = p.communiques.map {
            // Only communiques with a matching id are replaced, and the rest of the list keeps its
            // order and values.
            if (it.id == c.id) it.copy(likes = likes, myLike = liked) else it
        }
        dataState.value = p.copy(communiques = updated)
    } catch (e: Throwable) {
        // ignore silencieux pour un like
    }
}
