/*
 * Submits the draft through the app API and writes the outcome into Compose state holders.
 */
package com.welrorel.app.ui.talk

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.TalkState
import com.welrorel.app.data.friendlyAny

// Envoie le brouillon, puis le vide ; en cas d'échec, affiche l'erreur.
suspend fun talkAddAndClear(
    state: AppState,
    slug: String,
    ch: Int,
    draft: MutableState<String>,
    talk: MutableState<TalkState?>,
    error: MutableState<String?>,
) {
    try {
        talk.value = state.api.talkAdd(slug, ch, draft.value.trim(), 0)
        // Reached only if talkAdd returns, so a failure keeps the draft for retrying.
        draft.value = ""
    } catch (e: Exception) {
        error.value = friendlyAny(e)
    }
}
