/*
 * Posts a new review for the book slug. On success, it empties the draft and hands the created
 * review to onCreated. On failure, it keeps the draft and sets err.
 */
package com.welrorel.app.ui.components

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.BookReview
import com.welrorel.app.data.friendlyAny

internal suspend fun reviewComposeCreate(
    state: AppState,
    bookSlug: String,
    text: String,
    onCreated: (BookReview) -> Unit,
    body: MutableState<String>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val created = state.api.reviewCreate(bookSlug, text)
        body.value = ""
        onCreated(created)
    } catch (e: Exception) {
        err.value = friendlyAny(e)
    } finally {
        // Busy clears even when creation throws.
        busy.value = false
    }
}
