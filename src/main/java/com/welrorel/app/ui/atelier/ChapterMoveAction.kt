/*
 * Packs the arguments of launchChapterMove into an object usable as a () -> Unit callback; each
 * invocation forwards the stored values unchanged.
 */
package com.welrorel.app.ui.atelier

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Chapter
import kotlinx.coroutines.CoroutineScope

/**
 * chapterId stays nullable here and is passed on as is, with no check in this class.
 */
internal class ChapterMoveAction(
    private val scope: CoroutineScope,
    private val appState: AppState,
    private val slug: String,
    private val chapterId: Int?,
    private val chaptersState: MutableState<List<Chapter>>,
    private val errorState: MutableState<String>
) : () -> Unit {
    override fun invoke() = launchChapterMove(
        scope,
        appState,
        slug,
        chapterId,
        chaptersState,
        errorState
    )
}
