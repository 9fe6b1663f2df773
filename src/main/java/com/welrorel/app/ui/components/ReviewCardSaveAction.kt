/*
 * Turns a save click into a background review update. ReviewCardSaveAction holds the screen's
 * state holders and, when invoked, launches a coroutine in the given scope. That coroutine sets
 * busy and passes the trimmed draft to reviewCardSaveEdit, which leaves edit mode, reports the
 * result and clears busy.
 */
package com.welrorel.app.ui.components

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.BookReview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler that saves an edited review.
class ReviewCardSaveAction(
    val scope: CoroutineScope,
    val text: MutableState<String>,
    val busy: MutableState<Boolean>,
    val err: MutableState<String?>,
    val state: AppState,
    val review: BookReview,
    val onChanged: (BookReview?) -> Unit,
    val editing: MutableState<Boolean>,
) : () -> Any? {

    /**
     * Returns the Job from scope.launch, typed as Any? to fit the function interface.
     */
    override fun invoke(): Any? {
        return reviewCardSaveClick(scope, text, busy, err, state, review, onChanged, editing)
    }
}

/** Saves the trimmed draft in the background; the busy flag is cleared by reviewCardSaveEdit. */
internal fun reviewCardSaveClick(
    scope: CoroutineScope,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    state: AppState,
    review: BookReview,
    onChanged: (BookReview?) -> Unit,
    editing: MutableState<Boolean>,
) = scope.launch {
    busy.value = true
    // The draft is read and trimmed when the coroutine runs, so surrounding whitespace never
    // reaches the API.
    reviewCardSaveEdit(state, review, text.value.trim(), onChanged, editing, err, busy)
}
