package com.welrorel.app.ui.components

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.BookReview
import kotlinx.coroutines.CoroutineScope

// Click handler that saves an edited review.
class ReviewCardExternalSyntheticLambda7(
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
     * Fields only pass through; the body hands them to reviewCardSaveClick, so the class holds no
     * logic of its own and returns whatever that call returns.
     */
    override fun invoke(): Any? {
        return reviewCardSaveClick(scope, text, busy, err, state, review, onChanged, editing)
    }
}
