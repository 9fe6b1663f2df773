/*
 * Deletes a review through the API, storing any failure in err as a readable message from
 * friendlyAny.
 */
package com.welrorel.app.ui.components

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.BookReview
import com.welrorel.app.data.friendlyAny

internal suspend fun reviewCardDelete(
    state: AppState,
    review: BookReview,
    onChanged: (BookReview?) -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        state.api.reviewDelete(review.id)
        // A null review tells the caller the review is gone.
        onChanged(null)
    } catch (e: Exception) {
        err.value = friendlyAny(e)
    } finally {
        // Runs in finally, so busy drops after both success and failure.
        busy.value = false
    }
}
