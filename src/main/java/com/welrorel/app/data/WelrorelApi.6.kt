package com.welrorel.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WelrorelApi {

    // ── Étagères ──
    suspend fun shelfIds(shelf: String): List<String> = withContext(Dispatchers.IO) {
        get("shelf.php?shelf=${enc(shelf)}").strList("ids")
    }
    suspend fun toggleShelf(shelf: String, slug: String, remove: Boolean) = withContext(Dispatchers.IO) {
        // Booleans are sent as 1 or 0, not JSON true/false; the same encoding is used for every
        // remove flag below.
        post("shelf.php", JSONObject().put("shelf", shelf).put("id", slug).put("remove", if (remove) 1 else 0))
    }

    // ── Compteurs du site ──
    suspend fun readEvent(slug: String, chapterId: Int?, ch: Int, words: Int, full: Boolean) = withContext(Dispatchers.IO) {
        readEventBody(slug, ch, words, full, chapterId)
    }

    // ── Progression (reprendre où on s'est arrêté) ──
    suspend fun progress(slug: String): Progress? = withContext(Dispatchers.IO) {
        val item = get("progress.php?id=${enc(slug)}").obj("item")
        // A missing "item" object yields null rather than a default Progress, so callers can tell
        // "never read" apart from chapter 1.
        val j = item.raw ?: return@withContext null
        // The id falls back to the requested slug and the chapter to 1 when the server omits them;
        // scroll is read from the raw JSON as a double and narrowed to Float.
        Progress(item.str("id", slug), item.int("ch", 1),
            j.optDouble("scroll", 0.0).toFloat(), item.int("para"), item.long("at"))
    }
    suspend fun saveProgress(slug: String, ch: Int, scroll: Float, para: Int, at: Long) = withContext(Dispatchers.IO) {
        post("progress.php", JSONObject().put("id", slug).put("ch", ch)
            .put("scroll", scroll.toDouble()).put("para", para).put("at", at))
    }

    // ── Page Parler ──
    suspend fun talk(slug: String, ch: Int): TalkState = withContext(Dispatchers.IO) {
        parseTalk(get("comments.php?id=${enc(slug)}&ch=$ch"))
    }
    /**
     * parentId 0 posts a top-level comment; any other value replies to that comment.
     */
    suspend fun talkAdd(slug: String, ch: Int, body: String, parentId: Int = 0): TalkState =
        withContext(Dispatchers.IO) { parseTalk(post("comments.php", JSONObject()
            .put("id", slug).put("ch", ch).put("action", "add").put("body", body).put("parent_id", parentId))) }
    /**
     * Every comment action returns the refreshed TalkState parsed from the server reply, so the
     * page can redraw without a second fetch.
     */
    suspend fun talkVote(commentId: Int, value: Int): TalkState = withContext(Dispatchers.IO) {
        parseTalk(post("comments.php", JSONObject().put("action", "vote").put("comment_id", commentId).put("value", value)))
    }
    suspend fun talkLike(commentId: Int, remove: Boolean): TalkState = withContext(Dispatchers.IO) {
        parseTalk(post("comments.php", JSONObject().put("action", "like").put("comment_id", commentId).put("remove", if (remove) 1 else 0)))
    }
    suspend fun talkChapterLike(slug: String, ch: Int, remove: Boolean): TalkState = withContext(Dispatchers.IO) {
        parseTalk(post("comments.php", JSONObject().put("id", slug).put("ch", ch).put("action", "chapter_like").put("remove", if (remove) 1 else 0)))
    }

    // ── Signalement & blocage ──
    suspend fun report(kind: String, target: String, reason: String) = withContext(Dispatchers.IO) {
        post("report.php", JSONObject().put("kind", kind).put("target", target).put("reason", reason))
        // The reply is discarded and Unit returned explicitly.
        Unit
    }
    suspend fun block(pseudo: String, remove: Boolean): Boolean = withContext(Dispatchers.IO) {
        // The result is the server's "blocked" flag, not the requested remove value.
        post("block.php", JSONObject().put("pseudo", pseudo).put("remove", if (remove) 1 else 0)).bool("blocked")
    }
}
