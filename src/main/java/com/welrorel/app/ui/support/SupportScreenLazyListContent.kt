package com.welrorel.app.ui.support

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportDesk
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the screen's data and state so the LazyColumn content block can be passed as one object;
 * each call forwards everything to supportScreenLazyContent in a fixed order.
 */
class SupportScreenLazyListContent(
    private val desk: SupportDesk,
    private val entries: List<Any>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val ask: MutableState<SupportAsk?>,
    private val scope: CoroutineScope,
    private val appState: AppState,
    private val busy: MutableState<Boolean>,
    private val deskState: MutableState<SupportDesk>,
    private val reportState: MutableState<*>,
    private val profileState: MutableState<*>,
    private val commentState: MutableState<*>,
    private val bookState: MutableState<*>,
    private val feedbackState: MutableState<*>,
    private val pendingState: MutableState<*>,
) :
    Function1<LazyListScope, Unit> {
    /**
     * Argument order must match supportScreenLazyContent exactly, since several states share the
     * type MutableState<*> and a swap would still compile.
     */
    override fun invoke(listScope: LazyListScope) = supportScreenLazyContent(
        desk, entries, error, notice, ask,
        scope, appState, busy, deskState,
        reportState, profileState, commentState,
        bookState, feedbackState, pendingState, listScope
    )
}
