/*
 * Sends edited text to the API. On success, it leaves edit mode and passes the server's returned
 * review to onChanged. On failure, it keeps editing open and sets err.
 */
package com.welrorel.app.ui.components

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.BookReview
import com.welrorel.app.data.friendlyAny

internal suspend fun reviewCardSaveEdit(
    state: AppState,
    review: BookReview,
    text: String,
    onChanged: (BookReview?) -> Unit,
    editing: MutableState<Boolean>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val updated = state.api.reviewUpdate(review.id, text)
        editing.value = false
        onChanged(updated)
    } catch (e: Exception) {
        err.value = friendlyAny(e)
    } finally {
        // Busy resets whatever the outcome.
        busy.value = false
    }
}
