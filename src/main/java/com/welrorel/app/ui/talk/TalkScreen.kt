/*
 * Shows a chapter's comment thread and lets the reader like the chapter, vote on and like
 * comments, and post comments or replies. TalkScreen fetches the thread once per slug and chapter
 * into local state, then draws each top-level comment through CommentBlock, which calls itself
 * once for that comment's replies. Every action runs in a coroutine and is given a callback that
 * replaces the whole thread, so the screen redraws from that single value. Loading failures, and
 * the callbacks handed to posting, feed one shared error line.
 */
package com.welrorel.app.ui.talk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.TalkComment
import com.welrorel.app.data.TalkState
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.ReportBox
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.launch

// La page conversation : les commentaires d'un chapitre, les votes, les
// aimes, les reponses.
@Composable
fun TalkScreen(state: AppState, slug: String, chapter: Int) {
    // Null until the first load succeeds; it is not cleared when slug or chapter change, so the
    // previous thread stays on screen until the new one arrives.
    val talkState = remember { mutableStateOf<TalkState?>(null) }
    var talk by talkState
    // Blank means no error; a non-blank value shows the error line and also ends the loading state
    // even while talk is still null.
    val errorState = remember { mutableStateOf<String?>("") }
    var error by errorState
    val replyState = remember { mutableStateOf("") }
    var reply by replyState
    val scope = rememberCoroutineScope()

    // On failure talk keeps its previous value and only error is set.
    suspend fun load() {
        try {
            talk = state.api.talk(slug, chapter)
            error = ""
        } catch (e: Exception) {
            error = e.friendlyAny()
        }
    }

    // Keyed on slug and chapter, so the fetch runs on entry and again only when one of them
    // changes; recomposition alone never refetches.
    LaunchedEffect(slug, chapter) { load() }

    // Copied into a local because a delegated var cannot be smart-cast; inside the if block below,
    // t is then known to be non-null.
    val t = talk
    // The spinner shows only while nothing is loaded and there is no error; with an error and no
    // thread, the page still draws the title, the error and the way back.
    if (t == null && error.isNullOrBlank()) {
        LoadingBox()
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageTitle("Commentaires")
        Lead("Partie $chapter.")
        ErrorLine(error)

        if (t != null) {

            // J'aime cette partie.
            Text(
                if (t.myChapterLike) "J’aime cette partie (${t.chapterLikes})" else "Aimer cette partie (${t.chapterLikes})",
                style = BmType.ui,
                color = if (t.myChapterLike) colors.accent else colors.text,
                modifier = Modifier.clickable { scope.launch { toggleChapterLike(state, slug, chapter, t, { talk = it }) } },
            )

            // Top-level comments start at depth 0; every block shares the same callbacks, so a
            // vote or like anywhere replaces the whole thread, and replies are posted from this
            // screen's scope with the parent id.
            t.comments.forEach { c ->
                CommentBlock(state, c, depth = 0, onChange = { talk = it }, onReply = { cid, body ->
                    scope.launch { postComment(state, slug, chapter, body, cid, { talk = it }, { error = it }) }
                })
            }

            if (t.comments.isEmpty()) Lead("Personne n’a encore écrit.")

            // Le champ pour une reponse a la conversation elle-meme.
            BmField(value = reply, onValueChange = { if (it.length <= 2000) reply = it },
                label = "Votre commentaire", singleLine = false, minLines = 3)
            // Enabled once the trimmed text has at least two characters, so "  a " trims to "a"
            // and stays disabled. The field above refuses any edit past 2000 characters, so a
            // paste taking 1999 characters to 2004 is dropped whole rather than cut.
            BmButton(
                "Publier", primary = true, onClick = {
                    scope.launch { talkAddAndClear(state, slug, chapter, replyState, talkState, errorState) }
                },
                enabled = reply.trim().length >= 2,
            )
        }
        // Drawn in every state after loading, including a failed load, so the reader can always
        // return to the same chapter.
        Text("Retour à la lecture", style = BmType.ui, color = colors.accent,
            modifier = Modifier.clickable { state.go(Route.Read(slug, chapter)) })
    }
}

// Un commentaire, ses votes, ses aimes, et ses reponses en dessous. Seuls
// les commentaires de premier niveau proposent de repondre.
@Composable
private fun CommentBlock(
    state: AppState, comment: TalkComment, depth: Int,
    onChange: (TalkState) -> Unit,
    onReply: (Int, String) -> Unit,
) {
    // Cancelled when this block leaves composition, so a vote or like started here stops with it;
    // replies instead run in TalkScreen's scope.
    val scope = rememberCoroutineScope()
    var replying by remember { mutableStateOf("") }
    var showReply by remember { mutableStateOf(false) }
    // The indent is 16dp per depth level: 0dp at the top, 16dp for a reply.
    Column(
        Modifier
            .padding(start = (depth * 16).dp, top = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Displays authorName but navigates by authorPseudo.
            Text(comment.authorName, style = BmType.ui, color = colors.accent,
                modifier = Modifier.clickable { state.go(Route.Profile(comment.authorPseudo)) })
            if (comment.isAuthor) Text("auteur", style = BmType.small, color = colors.muted)
            if (comment.pinned) Text("épinglé", style = BmType.small, color = colors.accent)
        }
        Text(comment.body, style = BmType.body, color = colors.text)
        // Les votes, les aimes, la reponse.
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // A myVote of 1 highlights "pour", -1 highlights "contre", and any other value
            // highlights neither.
            Text(
                "pour",
                style = BmType.small, color = if (comment.myVote == 1) colors.accent else colors.muted,
                modifier = Modifier.clickable { scope.launch { voteUpComment(onChange, state, comment) } },
            )
            Text(
                "contre",
                style = BmType.small, color = if (comment.myVote == -1) colors.accent else colors.muted,
                modifier = Modifier.clickable { scope.launch { voteDownComment(onChange, state, comment) } },
            )
            // The reader's own like is marked both by the accent colour and by the middle dot,
            // e.g. "j’aime · 3" against "j’aime 3".
            Text(
                if (comment.myLike) "j’aime · ${comment.likes}" else "j’aime ${comment.likes}",
                style = BmType.small, color = if (comment.myLike) colors.accent else colors.muted,
                modifier = Modifier.clickable {
                    scope.launch { likeComment(onChange, state, comment) }
                },
            )
            // Only depth 0 gets the toggle; replies are always drawn at depth 1, so no reply can
            // itself be answered.
            if (depth == 0) {
                Text("répondre", style = BmType.small, color = colors.muted,
                    modifier = Modifier.clickable { showReply = !showReply })
            }
        }
        // Every comment, replies included, gets its own report box, given the kind "comment" and
        // the id as text.
        ReportBox(state, "comment", comment.id.toString())
        if (showReply) {
            BmField(value = replying, onValueChange = { if (it.length <= 2000) replying = it },
                label = "Réponse", singleLine = false, minLines = 2)
            // Sends the trimmed text with this comment's id, then clears and hides the field at
            // once, without waiting for the post to finish.
            BmButton(
                "Répondre", enabled = replying.trim().length >= 2,
                onClick = { onReply(comment.id, replying.trim()); replying = ""; showReply = false },
            )
        }
        // Les reponses, un cran en dessous.
        comment.replies.forEach { r ->
            CommentBlock(state, r, depth = 1, onChange = onChange, onReply = onReply)
        }
    }
}
