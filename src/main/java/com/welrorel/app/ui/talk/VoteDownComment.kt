/*
 * Toggles a down-vote on a comment and passes the returned talk state to onTalk.
 */
package com.welrorel.app.ui.talk

import com.welrorel.app.data.AppState
import com.welrorel.app.data.TalkComment
import com.welrorel.app.data.TalkState

internal suspend fun voteDownComment(onTalk: (TalkState) -> Unit, state: AppState, comment: TalkComment) {
    // myVote -1 sends 0, otherwise -1, so a vote of 1 flips directly to -1.
    runCatching { onTalk(state.api.talkVote(comment.id, if (comment.myVote == -1) 0 else -1)) }
}
