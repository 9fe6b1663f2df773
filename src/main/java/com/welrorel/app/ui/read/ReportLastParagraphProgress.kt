/*
 * Marks a chapter as fully read through the same path used for paragraph progress.
 */
package com.welrorel.app.ui.read

import androidx.compose.runtime.MutableIntState

import com.welrorel.app.data.AppState
import com.welrorel.app.data.Chapter

internal suspend fun reportLastParagraphProgress(
    state: AppState,
    slug: String,
    i: Int,
    chapter: Chapter,
    lastPara: MutableIntState,
) {
    // pct is fixed at 1f and atEnd at true. lastPara is read once per call, and i stays zero-based
    // until reportParagraphProgress adds one.
    reportParagraphProgress(
        state = state,
        slug = slug,
        i = i,
        pct = 1f,
        para = lastPara.intValue,
        chapter = chapter,
        atEnd = true,
    )
}
