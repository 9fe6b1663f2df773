/*
 * Wraps the read screen's scope, app state, chapter, slug, index and two mutable states as a
 * no-argument function that forwards them all to readScreenHandleAction.
 */
package com.welrorel.app.ui.read

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

import com.welrorel.app.data.AppState
import com.welrorel.app.data.Chapter

import kotlinx.coroutines.CoroutineScope

class ReadScreenActionCallback(
    val scope: CoroutineScope,
    val state: AppState,
    val floatState: MutableFloatState,
    val slug: String,
    val i: Int,
    val chapter: Chapter,
    val intState: MutableIntState,
) : Function0<Any?> {
    /**
     * The arguments are fixed when the callback is built, so a new instance is needed once any of
     * them changes.
     */
    override fun invoke(): Any? = readScreenHandleAction(scope, state, floatState, slug, i, chapter, intState)
}
