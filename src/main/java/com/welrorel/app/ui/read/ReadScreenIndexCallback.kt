package com.welrorel.app.ui.read

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

import com.welrorel.app.data.AppState
import com.welrorel.app.data.Chapter

import kotlinx.coroutines.CoroutineScope

// Index callback for ReadScreen; forwards the captured screen state and the received index.
class ReadScreenIndexCallback(
    val index: Int,
    val items: List<*>,
    val scope: CoroutineScope,
    val state: AppState,
    val slug: String,
    val chapter: Chapter,
    val firstIntState: MutableIntState,
    val secondIntState: MutableIntState,
    val floatState: MutableFloatState,
    val thirdIntState: MutableIntState,
) : Function1<Int, Any?> {
    /**
     * The captured values are fixed when the callback is built; only step varies per call, so stale
     * state objects must not be reused across screens.
     */
    override fun invoke(step: Int): Any? =
        readScreenHandleIndex(
            index, items, scope, state, slug, chapter, firstIntState, secondIntState, floatState, thirdIntState, step,
        )
}
