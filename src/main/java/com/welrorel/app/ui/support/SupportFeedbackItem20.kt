package com.welrorel.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportFeedback
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one feedback row; all rows share the same busy, prompt, error and notice state holders.
 */
internal class SupportFeedbackItem20(
    private val items: List<SupportFeedback>,
    private val appState: AppState,
    private val coroutineScope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val ask: MutableState<((String, String, (String) -> Unit) -> Unit)?>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val desk: MutableState<((String) -> Unit)?>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        val f = items[index]
        FeedbackCard(
            appState = appState,
            f = f,
            busy = busy.value,
            onStatus = remember(coroutineScope, appState, f) {
                f.feedbackCardHandler(
                    coroutineScope = coroutineScope,
                    ask = ask,
                    busy = busy,
                    error = error,
                    notice = notice,
                    appState = appState,
                    desk = desk,
                )
            },
        )
    }
}
