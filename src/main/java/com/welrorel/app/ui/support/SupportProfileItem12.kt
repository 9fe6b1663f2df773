package com.welrorel.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportProfile
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one profile row of a lazy list; the shared MutableState holders let every row drive the
 * same busy flag, prompt, error and notice slots.
 */
internal class SupportProfileItem12(
    private val items: List<SupportProfile>,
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
        val p = items[index]
        ProfileCard(
            appState = appState,
            p = p,
            busy = busy.value,
            onEdit = remember(coroutineScope, appState, p) {
                p.profileCardHandler(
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
