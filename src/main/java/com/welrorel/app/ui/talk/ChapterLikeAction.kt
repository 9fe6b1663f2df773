/*
 * Wraps a chapter-like request as a no-argument callback, binding scope, app state, slug, chapter
 * and talk state so the caller supplies nothing.
 */
package com.welrorel.app.ui.talk

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.TalkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ChapterLikeAction(
    private val scope: CoroutineScope,
    private val state: AppState,
    private val slug: String,
    private val ch: Int,
    private val talk: TalkState,
    private val talkDelegate: MutableState<TalkState>,
) : () -> Unit {
    /**
     * Every call forwards the same talk snapshot captured at construction, not a newer one.
     */
    override fun invoke() = launchChapterLike(scope, state, slug, ch, talk, talkDelegate)
}

private fun launchChapterLike(
    scope: CoroutineScope, state: AppState, slug: String, ch: Int, talk: TalkState, talkDelegate: MutableState<TalkState>,
) {
    scope.launch { toggleChapterLike(state, slug, ch, talk) { talkDelegate.value = it } }
}
