package com.welrorel.app.ui.read

import com.welrorel.app.data.AppState
import com.welrorel.app.data.Chapter

/**
 * Reports reading progress for the chapter at zero-based index [i];
 * the backend receives the one-based chapter number.
 */
internal suspend fun reportParagraphProgress(
    state: AppState,
    slug: String,
    i: Int,
    pct: Float,
    para: Int,
    chapter: Chapter,
    atEnd: Boolean,
) {
 // i + 1 converts zero-based to one-based, so index 0 is reported as chapter 1.
 state.reportProgress(slug, i + 1, pct, para, chapter, atEnd)
}
