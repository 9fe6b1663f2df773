/*
 * Packages comment submission as an (id, body) callback, binding scope, app state, slug, chapter
 * and both state holders so callers pass only id and text.
 */
package com.welrorel.app.ui.talk

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.TalkState
import kotlinx.coroutines.CoroutineScope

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
