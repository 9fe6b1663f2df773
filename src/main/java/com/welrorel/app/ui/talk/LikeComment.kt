/*
 * Sends a comment's like flag and passes the returned talk state to onTalk.
 */
package com.welrorel.app.ui.talk

import com.welrorel.app.data.AppState
import com.welrorel.app.data.TalkComment
import com.welrorel.app.data.TalkState

/** ♥ d'un commentaire : envoie l'état actuel de myLike à talkLike. */
internal suspend fun likeComment(onTalk: (TalkState) -> Unit, state: AppState, comment: TalkComment) {
    // Unlike the vote functions, no toggled value is computed here; any thrown error silently
    // skips onTalk.
    runCatching { onTalk(state.api.talkLike(comment.id, comment.myLike)) }
}
