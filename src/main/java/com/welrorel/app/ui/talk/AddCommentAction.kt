/*
 * Packages comment submission as an (id, body) callback, binding scope, app state, slug, chapter
 * and both state holders so callers pass only id and text.
 */
package com.welrorel.app.ui.talk

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.TalkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AddCommentAction(
    private val scope: CoroutineScope,
    private val state: AppState,
    private val slug: String,
    private val ch: Int,
    private val talkDelegate: MutableState<TalkState>,
    private val errorDelegate: MutableState<String?>,
) : (Int?, String) -> Unit {
    /**
     * The id is forwarded unchanged, null included, and the body is passed as given.
     */
    override fun invoke(id: Int?, body: String) =
        launchAddComment(scope, state, slug, ch, talkDelegate, errorDelegate, id, body)
}

private fun launchAddComment(
    scope: CoroutineScope, state: AppState, slug: String, ch: Int,
    talkDelegate: MutableState<TalkState>, errorDelegate: MutableState<String?>, id: Int?, body: String,
) {
    scope.launch { postComment(state, slug, ch, body, id ?: 0, { talkDelegate.value = it }, { errorDelegate.value = it }) }
}
