/*
 * Saves a book for offline reading and reports the outcome through the caller's Compose state
 * flags.
 */
package com.welrorel.app.ui.book

import androidx.compose.runtime.MutableState

import com.welrorel.app.data.AppState
import com.welrorel.app.data.OfflineFullException
import com.welrorel.app.data.friendlyAny

private suspend fun keepBook(state: AppState, slug: String, keepAsk: MutableState<Boolean>, keepDone: MutableState<Boolean>, error: MutableState<String>, keepBusy: MutableState<Boolean>) {
    try {
        // keepDone is set only when state.keepBook returns without throwing.
        state.keepBook(slug); keepAsk.value = false; keepDone.value = true
    } catch (op: OfflineFullException) {
        // Hitting the offline limit gets a fixed message; any other exception is worded by
        // friendlyAny.
        error.value = "Trois livres maximum hors ligne. Retirez-en un."; keepAsk.value = false
    } catch (e: Exception) {
        error.value = friendlyAny(e); keepAsk.value = false
    }
    // Cleared after success and after either caught failure.
    keepBusy.value = false
}
