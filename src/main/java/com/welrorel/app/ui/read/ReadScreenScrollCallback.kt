/*
 * Binds state, slug, index and two mutable states into a two-argument function that forwards
 * percentage and paragraph to readScreenHandleScroll.
 */
package com.welrorel.app.ui.read

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

import com.welrorel.app.data.AppState

class ReadScreenScrollCallback(
    val state: AppState,
    val slug: String,
    val i: Int,
    val floatState: MutableFloatState,
    val intState: MutableIntState,
) : Function2<Float, Int, Any?> {
    /**
     * Unlike the progress callback, this one captures no scope or chapter.
     */
    override fun invoke(pct: Float, para: Int): Any? =
        readScreenHandleScroll(state, slug, i, floatState, intState, pct, para)
}
