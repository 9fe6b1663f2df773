/*
 * Mirror of moveChapterDown with step -1: one server call moves the chapter up a place and its
 * returned list replaces the local one.
 */
package com.welrorel.app.ui.atelier

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Chapter
import com.welrorel.app.data.friendlyAny

/** Déplace un chapitre d’un cran vers le haut et recharge la liste. */
internal suspend fun moveChapterUp(
    appState: AppState,
    slug: String,
    chapterId: Int,
    chaptersState: MutableState<List<Chapter>>,
    errorState: MutableState<String>
) {
    try {
        val api = appState.api
        // The server's reply, not a local swap, decides the new order.
        val moved = api.moveChapter(slug, chapterId, -1)
        writeChapters(chaptersState, moved)
        // Clearing here removes any earlier error once the move succeeded.
        writeError(errorState, "")
    } catch (e: Exception) {
        // Failure only sets the message; chaptersState is left as it was when moveChapter throws.
        writeError(errorState, friendlyAny(e))
    }
}
