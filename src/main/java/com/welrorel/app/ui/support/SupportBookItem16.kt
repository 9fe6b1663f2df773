package com.welrorel.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportBookReport
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one book report row; all rows share the same busy, prompt, error and notice state
 * holders.
 */
internal class SupportBookItem16(
    private val items: List<SupportBookReport>,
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
        val r = items[index]
        BookCard(
            appState = appState,
            r = r,
            busy = busy.value,
            onDecide = remember(coroutineScope, appState, r) {
                r.bookCardHandler(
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
