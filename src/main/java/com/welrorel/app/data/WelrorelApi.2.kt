package com.welrorel.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import org.json.JSONObject

/** Wrapper mince sur les endpoints de l'API. */
class WelrorelApi {

    companion object {
        /**
         * Only modern TLS suites are allowed, so servers that offer only older protocols fail
         * during the handshake. Cookies persist in the given store across all calls made through
         * this client.
         */
        fun client(jar: CookieStore): OkHttpClient = OkHttpClient.Builder()
            .cookieJar(jar)
            .connectTimeout(25, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .followRedirects(true)
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
            .build()
    }

    suspend fun forgotPassword(email: String) = withContext(Dispatchers.IO) {
        post("password.php", JSONObject().put("action", "forgot").put("email", email))
        // This returns Unit, so the server's reply is discarded and only a thrown error reaches
        // the caller.
        Unit
    }

    suspend fun search(q: String): SearchResult = withContext(Dispatchers.IO) {
        // The query is encoded so that characters like & or # cannot end the q parameter early.
        // Results are capped at 24 by the server.
        val j = get("search.php?q=" + enc(q) + "&limit=24")
        SearchResult(
            books = j.arr("books").mapNotNull { Book.from(it) },
            people = j.arr("people").map { p -> authorCard(p) }
        )
    }

    /** Objectifs d'écriture. */
    suspend fun goals(): Goals = withContext(Dispatchers.IO) { parseGoals(get("goals.php")) }
    suspend fun saveGoals(values: Map<String, Int>): Goals = withContext(Dispatchers.IO) {
        // Each map entry becomes a top-level JSON field, and the goals the server sends back are
        // parsed in place of the sent values.
        parseGoals(post("goals.php", JSONObject(values)))
    }

    /** Mon Atelier — pulse + manuscrits + stats. */
    suspend fun stats(): AtelierData = withContext(Dispatchers.IO) {
        val j = get("stats.php")
        val pulseJ = j.obj("pulse")
        val statsJ = j.obj("stats")
        AtelierData(
            pulse = AtelierPulse(
                parts = pulseJ.int("parts"),
                published = pulseJ.int("published"),
                drafts = pulseJ.int("drafts"),
                scheduled = pulseJ.int("scheduled")
            ),
            books = j.arr("books").map { b ->
                AtelierBook(
                    slug = b.str("slug"), title = b.str("title"),
                    chapters = b.int("chapters"),
                    wordsPublished = b.int("words_published"),
                    wordsScheduled = b.int("words_scheduled"),
                    wordsTotal = b.int("words_total"),
                    readerWords = b.int("reader_words"),
                    pageViews = b.int("page_views"),
                    pageViews7d = b.int("page_views_7d"),
                    coverUrl = b.strOrNull("cover_image") ?: b.strOrNull("cover_path"),
                    coverInk = b.str("cover_ink", "#d4a07a"),
                    coverPaper = b.str("cover_paper", "#1a1714"),
                    status = b.str("status", "ongoing")
                )
            },
            scheduled = j.arr("scheduled").map { s ->
                ScheduledPart(
                    id = s.int("id"), slug = s.str("slug"), bookTitle = s.str("book_title"),
                    title = s.str("title"), publishAt = s.str("publish_at")
                )
            },
            wordsWritten = statsJ.int("words_written"),
            wordsRead = statsJ.int("words_read"),
            wordsReadByOthers = statsJ.int("words_read_by_others"),
            viewsSeries = j.arr("views").map { v -> ViewDay(v.str("d"), v.int("n")) },
            retention = j.arr("retention").map { r ->
                RetentionRow(r.int("book_id"), r.str("book_title"), r.str("title"),
                    r.int("index"), r.int("readers"), r.int("rate"))
            },
            chapterReads = j.arr("chapter_reads").map { r ->
                ChapterReadRow(r.str("book_title"), r.str("title"), r.int("index"),
                    r.int("readers"), r.int("finished"))
            }
        )
    }

    /** Recherche de sources. */
    suspend fun searchSources(q: String): List<SourceWork> = withContext(Dispatchers.IO) {
        get("sources.php?q=" + enc(q)).arr("items").map { SourceWork.from(it) }
    }

    /** Détail d'une œuvre-source par QID. */
    suspend fun sourceByQid(qid: String): SourceWork = withContext(Dispatchers.IO) {
        val item = SourceWork.from(get("sources.php?qid=" + enc(qid)).obj("item"))
        // The endpoint answers with an item even when nothing matches, so an item with neither a
        // title nor a QID is treated as not found, the same way the server would report a 404.
        if (item.title.isBlank() && item.qid.isNullOrBlank()) {
            throw ApiException(404, "oeuvre introuvable")
        }
        item
    }

    /** Charge un livre-manuscrit (auteur·rice) avec ses chapitres. */
    suspend fun manuscript(slug: String): Pair<Book, List<Chapter>> = withContext(Dispatchers.IO) {
        val j = get("manuscript.php?id=" + enc(slug))
        // A book that cannot be parsed counts as missing, which lets callers handle one 404 case.
        val book = Book.from(j.obj("book")) ?: throw ApiException(404, "livre introuvable")
        book to j.arr("chapters").map(Chapter::from)
    }
    /** Enregistre un chapitre (publishAt facultatif) et renvoie le manuscrit à jour. */
    suspend fun saveChapter(slug: String, chapterId: Int?, title: String, body: String,
                            section: String, mode: String,
                            publishAt: String? = null): Pair<Book, List<Chapter>> =
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("id", slug).put("title", title).put("body", body)
                .put("section", section).put("mode", mode)
            // The chapter ID is sent only when it is set, so a null ID leaves the field out and
            // marks the save as a new chapter rather than an update.
            if (chapterId != null) payload.put("chapter_id", chapterId)
            // When publishAt is null the key is left out entirely instead of being sent as JSON
            // null.
            if (publishAt != null) payload.put("publish_at", publishAt)
            val j = post("manuscript.php", payload)
            // The reply carries the whole updated manuscript, so the caller can replace its state
            // without a second fetch.
            val book = Book.from(j.obj("book")) ?: throw ApiException(404, "livre introuvable")
            book to j.arr("chapters").map(Chapter::from)
        }

}
