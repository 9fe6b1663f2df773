/*
 * Asks the server to move one chapter a single place down and shows the chapter list it returns,
 * or a readable error.
 */
package com.welrorel.app.ui.atelier

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Chapter
import com.welrorel.app.data.friendlyAny

/** Déplace un chapitre d’un cran vers le bas et recharge la liste. */
internal suspend fun moveChapterDown(
    appState: AppState,
    slug: String,
    chapterId: Int,
    chaptersState: MutableState<List<Chapter>>,
    errorState: MutableState<String>
) {
    try {
        val api = appState.api
        // The third argument is the step: 1 here, -1 in moveChapterUp.
        val moved = api.moveChapter(slug, chapterId, 1)
        // The server's list becomes the new state; no local reorder happens.
        writeChapters(chaptersState, moved)
        // Written only after the list, so a stale message clears on success.
        writeError(errorState, "")
    } catch (e: Exception) {
        // If moveChapter throws, the chapter list keeps its previous value.
        writeError(errorState, friendlyAny(e))
    }
}
