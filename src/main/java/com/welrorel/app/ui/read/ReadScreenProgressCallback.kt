/*
 * Turns the captured scope, state, slug, index and chapter into a three-argument function for
 * readScreenHandleProgress.
 */
package com.welrorel.app.ui.read

import com.welrorel.app.data.AppState
import com.welrorel.app.data.Chapter

import kotlinx.coroutines.CoroutineScope

class ReadScreenProgressCallback(
    val scope: CoroutineScope,
    val state: AppState,
    val slug: String,
    val i: Int,
    val chapter: Chapter,
) : Function3<Float, Boolean, Int, Any?> {
    /**
     * Only pct, atEnd and para vary between calls.
     */
    override fun invoke(pct: Float, atEnd: Boolean, para: Int): Any? =
        readScreenHandleProgress(scope, state, slug, i, chapter, pct, atEnd, para)
}
