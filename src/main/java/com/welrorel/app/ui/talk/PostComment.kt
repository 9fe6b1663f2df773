/*
 * Submits a comment body and either replaces the talk state with the API's response or stores a
 * readable error message.
 */
package com.welrorel.app.ui.talk

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.TalkState
import com.welrorel.app.data.friendlyAny

internal suspend fun postComment(
    state: AppState,
    slug: String,
    ch: Int,
    body: String,
    id: Int,
    talkDelegate: (TalkState) -> Unit,
    errorDelegate: (String) -> Unit,
) {
    try {
        talkDelegate(state.api.talkAdd(slug, ch, body, id))
    } catch (e: Exception) {
        // Only Exception is caught; the previous talk state stays and errorDelegate gets
        // friendlyAny's text.
        errorDelegate(e.friendlyAny())
    }
}
