/*
 * Sends the chapter-like flag and stores the talk state the API returns.
 */
package com.welrorel.app.ui.talk

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.TalkState

internal suspend fun toggleChapterLike(
    state: AppState,
    slug: String,
    ch: Int,
    talk: TalkState,
    talkDelegate: (TalkState) -> Unit,
) {
    // The callback runs only on success; any exception is discarded, leaving the old state.
    runCatching { talkDelegate(state.api.talkChapterLike(slug, ch, talk.myChapterLike)) }
}
