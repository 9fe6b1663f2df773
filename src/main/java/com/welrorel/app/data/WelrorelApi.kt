/*
 * Wraps the site's JSON API for the app. Most public methods switch to Dispatchers.IO, build a
 * path or a JSONObject body, and send it through call; uploads go through postFile instead. Each
 * reply is mapped into model objects, and the method throws ApiException when a required object
 * does not parse. call and postFile share their failure rules. A non-JSON reply, a false "ok", or
 * a failed HTTP status without "ok" each becomes ApiException with the HTTP code. Any other
 * exception becomes code 0 and, when isTransportFailure accepts it, is passed to onTransport.
 * books, libraryAdd, libraryUpdate, the five-argument readEvent, register, saveChapter, saveGoals
 * and settings have no withContext, so their blocking call runs on the caller's dispatcher.
 */
package com.welrorel.app.data

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Accès à l'API du site.
 * La session est portée par les cookies d'un [CookieJar] persistant ; les échecs remontent en [ApiException].
 */
class WelrorelApi(
    private val client: OkHttpClient,
    private val onTransport: (String) -> Unit = {},
) {
    // Builds the client that the secondary constructor uses. Cookies come from the given jar, so
    // the session lasts as long as the jar keeps them. Connecting may take 25 s, and reads and
    // writes 40 s each. Redirects are followed. With only ConnectionSpec.MODERN_TLS listed, OkHttp
    // rejects plain-http URLs and older TLS versions.
    companion object {
        /** Client HTTP partagé : cookies de session, délais, TLS moderne uniquement. */
        fun client(jar: CookieStore): OkHttpClient = OkHttpClient.Builder()
            .cookieJar(jar)
            .connectTimeout(25, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .followRedirects(true)
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
            .build()
    }

    // Builds a fresh client from the jar. A callback taking String? is accepted where (String) ->
    // Unit is expected, since it can take any non-null message.
    constructor(jar: CookieStore, onTransport: (String?) -> Unit = {})
        : this(client(jar), onTransport)

    // Content type for every JSON body sent by call. postFile sets its own multipart type instead.
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // Returns the same client instance, so other requests share its cookie jar and connection
    // pool.
    fun httpClient(): OkHttpClient = client

    // ───── Moi / session ─────

    /** Récupère le compte courant + l'état vivant du compte (boîte, genres, statuts, avertissements). */
    suspend fun me(): Pair<User?, MeExtras> = withContext(Dispatchers.IO) {
        // One GET feeds both halves of the result. genres falls back to allowedGenres() only when
        // the server's list comes out empty. written pairs each entry's slug with its title, in
        // reply order.
        val j = get("me.php")
        val extras = MeExtras(
            unread = j.int("unread"),
            genres = j.strList("genres").ifEmpty { allowedGenres() },
            statuses = stringMap(j.obj("statuses")),
            warnings = stringMap(j.obj("warnings")),
            written = j.arr("written").map { it.str("slug") to it.str("title") },
        )
        // The user is nullable while extras are always built, so a reply without a parsable user
        // still returns filled extras with a null first element.
        val user = User.from(j.obj("user"))
        user to extras
    }

    // Credentials travel in a JSON POST body, and any cookie set by the reply is stored in the
    // client's jar. A reply that passes the ok check but has no parsable user still fails, with
    // code 500.
    suspend fun login(email: String, password: String): User = withContext(Dispatchers.IO) {
        val body = JSONObject().put("email", email).put("password", password)
        val j = post("login.php", body)
        User.from(j.obj("user")) ?: throw ApiException(500, "session invalide")
    }

    // Returns the parsed reply as is. Nothing is cleared on the client side here, so any cookie
    // removal comes only from what the response sets.
    suspend fun logout(): J = withContext(Dispatchers.IO) {
        post("logout.php", JSONObject())
    }

    /** Envoie un message au support. */
    suspend fun sendContact(kind: String, body: String) = withContext(Dispatchers.IO) {
        val b = JSONObject().put("kind", kind).put("body", body)
        post("feedback.php", b)
        // The trailing Unit makes Unit the block's value, so the parsed reply is discarded instead
        // of returned.
        Unit
    }

    // ───── Accueil & catalogue ─────

    suspend fun home(): HomeData = withContext(Dispatchers.IO) {
        val j = get("home.php")
        val shelves = mutableMapOf<String, List<Book>>()
        val s = j.obj("shelves")
        // Each of these eight keys always gets an entry in the map, whatever the server sends.
        // Keys outside the list are ignored. Entries that Book.from rejects are dropped from their
        // shelf.
        for (k in listOf("new", "soon", "now", "discover", "picks", "firsts", "ongoing", "finished")) {
            shelves[k] = s.arr(k).mapNotNull { Book.from(it) }
        }
        HomeData(
            featured = Book.from(j.obj("featured")),
            shelves = shelves,
            authors = j.arr("authors").map { authorCard(it) },
            genres = j.strList("genres"),
        )
    }

    suspend fun viewBook(slug: String) = withContext(Dispatchers.IO) {
        val b = JSONObject().put("id", slug)
        post("view.php", b)
        Unit
    }

    // A single GET serves the whole detail. The book object is parsed by Book.from and then read
    // again for chapters, preview chapter, series volumes and audience.
    suspend fun book(slug: String): BookDetail = withContext(Dispatchers.IO) {
        val j = get("books.php?id=${enc(slug)}")
        val book = Book.from(j.obj("book")) ?: throw ApiException(404, "livre introuvable")
        // previewCh passes 1 as the fallback for int. Series volumes keep the reply's order.
        BookDetail(
            book = book,
            chapters = j.obj("book").arr("chapters").map { Chapter.from(it) },
            previewCh = j.obj("book").int("preview_ch", 1),
            seriesVolumes = j.obj("book").arr("series_volumes").map {
                SeriesVolume(
                    slug = it.str("slug"),
                    title = it.str("title"),
                    volume = it.int("volume"),
                )
            },
            audience = j.obj("book").obj("audience").let { a ->
                if (a.raw == null) {
                    // Audience is optional: a null raw yields no BookAudience at all, rather than
                    // one filled with zeros.
                    null
                } else {
                    // Rows take their number from their position, not from the reply: the first
                    // row gets index 1, the third index 3. Every row also carries the already
                    // parsed book's title.
                    BookAudience(
                        pageViews = a.int("page_views"),
                        pageViews7d = a.int("page_views_7d"),
                        chapters = a.arr("chapters").mapIndexed { i, row ->
                            ChapterReadRow(
                                bookTitle = book.title,
                                title = row.str("title"),
                                index = i + 1,
                                readers = row.int("readers"),
                                finished = row.int("finished"),
                            )
                        },
                    )
                }
            },
        )
    }

    /** Copie de l'objet `book` brut renvoyé par `books.php?id=`. */
    suspend fun bookJson(slug: String): JSONObject = withContext(Dispatchers.IO) {
        // Same request as book(), but only the raw book object is kept.
        val j = get("books.php?id=${enc(slug)}").obj("book")
        val raw = j.raw ?: throw ApiException(404, "livre introuvable")
        // Rebuilding from toString gives a new JSONObject, separate from the parsed reply, that
        // the caller can change freely.
        JSONObject(raw.toString())
    }


    suspend fun forgotPassword(email: String) = withContext(Dispatchers.IO) {
        // Shares password.php with changePassword and changeEmail. Here the action field is
        // "forgot", changeEmail sends "email", and changePassword sends no action.
        post("password.php", JSONObject().put("action", "forgot").put("email", email))
        Unit
    }

    suspend fun search(q: String): SearchResult = withContext(Dispatchers.IO) {
        // The query is encoded with enc and the result is capped at 24 per call. There is no
        // cursor, so later results cannot be fetched.
        val j = get("search.php?q=" + enc(q) + "&limit=24")
        SearchResult(
            books = j.arr("books").mapNotNull { Book.from(it) },
            people = j.arr("people").map { p -> authorCard(p) }
        )
    }

    /** Objectifs d'écriture. */
    suspend fun goals(): Goals = withContext(Dispatchers.IO) { parseGoals(get("goals.php")) }

    /** Mon Atelier — pulse + manuscrits + stats. */
    suspend fun stats(): AtelierData = withContext(Dispatchers.IO) {
        val j = get("stats.php")
        val pulseJ = j.obj("pulse")
        val statsJ = j.obj("stats")
        // pulse and stats are read from their sub-objects, and everything else from top-level
        // arrays. A book's cover tries cover_image, then cover_path, and stays null if both are
        // missing. Colours and status fall back to fixed defaults.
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
                    cover = b.strOrNull("cover_image") ?: b.strOrNull("cover_path"),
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
            wordsByOthers = statsJ.int("words_read_by_others"),
            views = j.arr("views").map { v -> ViewDay(v.str("d"), v.int("n")) },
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
        // An item with neither a title nor a qid counts as not found, so a well-formed but empty
        // reply turns into a 404 ApiException.
        if (item.title.isBlank() && item.qid.isNullOrBlank()) {
            throw ApiException(404, "oeuvre introuvable")
        }
        item
    }

    /** Charge un livre-manuscrit (auteur·rice) avec ses chapitres. */
    suspend fun manuscript(slug: String): Pair<Book, List<Chapter>> = withContext(Dispatchers.IO) {
        val j = get("manuscript.php?id=" + enc(slug))
        // The manuscript endpoint returns the book and its chapters as separate top-level fields,
        // unlike book(), which nests chapters inside the book.
        val book = Book.from(j.obj("book")) ?: throw ApiException(404, "livre introuvable")
        book to j.arr("chapters").map(Chapter::from)
    }

    /** Met à jour les métadonnées d'un manuscrit ; renvoie le livre et ses chapitres. */
    suspend fun saveBookMeta(
        slug: String,
        title: String,
        synopsis: String,
        genre: String,
        genre2: String,
        status: String,
        warnings: List<String>,
        tags: String,
        seriesOn: Boolean,
        seriesTitle: String,
        volume: Int,
        fanfic: Boolean,
        fandom: String,
        disclaimer: Boolean,
        comingSoon: Boolean,
        promoOk: Boolean,
        sources: List<SourceWork>,
    ): Pair<Book, List<Chapter>> = withContext(Dispatchers.IO) {
        // Booleans go as 1/0, and warnings become one comma-joined string: ["a","b"] is sent as
        // "a,b". putFanfic fills the fanfic fields between volume and coming_soon.
        val body = JSONObject()
            .put("id", slug)
            .put("action", "meta")
            .put("title", title)
            .put("synopsis", synopsis)
            .put("genre", genre)
            .put("genre2", genre2)
            .put("status", status)
            .put("warnings", warnings.joinToString(","))
            .put("tags", tags)
            .put("series_on", if (seriesOn) 1 else 0)
            .put("series_title", seriesTitle)
            .put("volume", volume)
            .putFanfic(fanfic, sources, fandom, disclaimer)
            .put("coming_soon", if (comingSoon) 1 else 0)
            .put("promo_ok", if (promoOk) 1 else 0)
        val j = post("manuscript.php", body)
        // The reply must carry the saved book, otherwise the call fails with 500. Chapters keep
        // the reply's order.
        val book = Book.from(j.obj("book")) ?: throw ApiException(500, "enregistrement impossible")
        book to j.arr("chapters").map { Chapter.from(it) }
    }

    suspend fun deleteChapter(slug: String, chapterId: Int): Pair<Book, List<Chapter>> =
        withContext(Dispatchers.IO) {
            // Same endpoint and reply shape as saveBookMeta. Only the action value and chapter_id
            // differ.
            val body = JSONObject()
                .put("id", slug)
                .put("action", "chapter_delete")
                .put("chapter_id", chapterId)
            val j = post("manuscript.php", body)
            val book = Book.from(j.obj("book")) ?: throw ApiException(500, "suppression impossible")
            book to j.arr("chapters").map { Chapter.from(it) }
        }

    /** Publie un nouveau manuscrit ; renvoie son slug. */
    suspend fun publish(
        title: String,
        synopsis: String,
        genre: String,
        genre2: String,
        status: String,
        warnings: List<String>,
        tags: String,
        seriesOn: Boolean = false,
        seriesTitle: String = "",
        volume: Int = 0,
        fanfic: Boolean = false,
        fandom: String = "",
        disclaimer: Boolean = false,
        comingSoon: Boolean = true,
        promoOk: Boolean = false,
        sources: List<SourceWork> = emptyList(),
    ): String = withContext(Dispatchers.IO) {
        // Same fields as saveBookMeta but with no id or action, sent to publish.php. comingSoon
        // defaults to true here, while the other flags default to false.
        val body = JSONObject()
            .put("title", title)
            .put("synopsis", synopsis)
            .put("genre", genre)
            .put("genre2", genre2)
            .put("status", status)
            .put("warnings", warnings.joinToString(","))
            .put("tags", tags)
            .put("series_on", if (seriesOn) 1 else 0)
            .put("series_title", seriesTitle)
            .put("volume", volume)
            .putFanfic(fanfic, sources, fandom, disclaimer)
            .put("coming_soon", if (comingSoon) 1 else 0)
            .put("promo_ok", if (promoOk) 1 else 0)
        val j = post("publish.php", body)
        // Le slug est lu dans le livre renvoyé, sinon à la racine de la réponse.
        j.obj("book").str("slug").ifBlank { j.str("slug") }
    }


    suspend fun communiques(): List<Communique> = withContext(Dispatchers.IO) {
        get("communiques.php").arr("items").map { communique(it) }
    }

    suspend fun postCommunique(text: String): List<Communique> = withContext(Dispatchers.IO) {
        // Create and delete both return the full refreshed list, so the caller can replace its
        // list with the result.
        val body = JSONObject()
            .put("action", "create")
            .put("body", text)
        post("communiques.php", body).arr("items").map { communique(it) }
    }

    suspend fun deleteCommunique(id: Int): List<Communique> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("action", "delete")
            .put("id", id)
        post("communiques.php", body).arr("items").map { communique(it) }
    }

    // --- comptes ---
    /** Suppression définitive du compte. */
    suspend fun deleteAccount(confirm: String, downloaded: Boolean) = withContext(Dispatchers.IO) {
        // runCatching followed by getOrThrow rethrows the very exception it caught, so errors
        // surface exactly as they would from post.
        runCatching { post("account_delete.php", JSONObject().put("confirm", confirm).put("downloaded", if (downloaded) 1 else 0)) }.getOrThrow()
        Unit
    }

    /** Export vers un fichier : met un job en file, interroge son statut (90 essais max, toutes les
     * 800 ms) puis télécharge le résultat (`dl=1`). */
    suspend fun exportToFile(format: String, dest: File): File = withContext(Dispatchers.IO) {
        // Queue step. A reply without a job id fails at once, before any polling.
        val j = post("export.php", JSONObject().put("action", "queue").put("format", format))
        val job = j.str("job")
        if (job.isBlank()) throw ApiException(500, "export impossible")
        // The queue reply may already say "ready", and then the loop never runs. A missing status
        // counts as "queued".
        var status = j.str("status", "queued")
        var tries = 0
        // Polls at most 90 times, 800 ms apart, so about 72 s of waiting before the 504. The queue
        // reply's error status is checked on the first pass; after that, each poll's status is
        // checked right after it arrives.
        while (status != "ready" && tries < 90) {
            if (status == "error") throw ApiException(500, j.str("error").ifBlank { "export impossible" })
            delay(800L)
            val poll = get("export.php?job=" + enc(job))
            status = poll.str("status")
            if (status == "error") throw ApiException(500, poll.str("error").ifBlank { "export impossible" })
            tries++
        }
        if (status != "ready") throw ApiException(504, "export trop long")
        // The download URL comes from the welrorel.api.base system property when it is set, else
        // from the fixed base. It is not built from apiBase(), and dl=1 asks for the file itself.
        val dl = (System.getProperty("welrorel.api.base") ?: "https://app.example/api/") + "export.php?job=" + enc(job) + "&dl=1"
        val req = Request.Builder().url(dl).header("Accept", "*/*").header("User-Agent", "AppAndroid/1.0").build()
        // The body is streamed as raw bytes instead of being parsed as JSON. A non-2xx code throws
        // first. Parent directories are created, and dest is overwritten.
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw ApiException(r.code, "export impossible")
            dest.parentFile?.mkdirs()
            dest.outputStream().use { out -> r.body?.byteStream()?.copyTo(out) }
        }
        dest
    }

    suspend fun changePassword(current: String, next: String) = withContext(Dispatchers.IO) {
        // The new password is sent twice, as password and password_confirm, so the confirmation
        // always matches.
        runCatching { post("password.php", JSONObject().put("current_password", current).put("password", next).put("password_confirm", next)) }.getOrThrow()
        Unit
    }
    suspend fun changeEmail(currentPassword: String, email: String) = withContext(Dispatchers.IO) {
        runCatching { post("password.php", JSONObject().put("action", "email").put("current_password", currentPassword).put("email", email)) }.getOrThrow()
        Unit
    }

    // --- notifications ---
    suspend fun notifications() = withContext(Dispatchers.IO) {
        // An item counts as read whenever read_at is present and not null. The result pairs the
        // unread count with the items.
        runCatching {
            val j = get("notifications.php")
            val items = j.arr("items").map {
                NotifItem(it.int("id"), it.str("kind"), it.str("body"),
                    it.str("link"), it.strOrNull("read_at") != null, it.str("created_at"))
            }
            j.int("unread") to items
        }.getOrThrow()
    }
    suspend fun markNotifsRead(id: Int = 0) = withContext(Dispatchers.IO) {
        runCatching { post("notifications.php", JSONObject().put("id", id)) }.getOrThrow()
    }


    // ---- Profils ----
    suspend fun profile(pseudo: String): ProfileData = withContext(Dispatchers.IO) {
        val j = get("profile.php?u=" + enc(pseudo))
        // A profile without a parsable user fails with 404. The local arr helper drops books that
        // Book.from rejects. bg_url goes through absUrl only when present.
        val user = User.from(j.obj("profile")) ?: throw ApiException(404, "profil introuvable")
        fun arr(n: String) = j.arr(n).mapNotNull { Book.from(it) }
        ProfileData(
            user, j.bool("owner"),
            j.int("followers"), j.int("following"), j.bool("is_following"),
            arr("written"), arr("recent"), arr("favorites"), arr("later"),
            Book.from(j.obj("soon")),
            j.arr("library").mapNotNull { ProfileLibraryItem.from(it) },
            j.arr("communiques").map { communique(it) },
            j.strOrNull("bg_url")?.let { absUrl(it) }, j.strOrNull("bg_credit"), j.bool("is_blocked")
        )
    }
    // ---- Bibliothèque personnelle ----
    suspend fun libraryList(limit: Int = 40): List<LibraryEntry> = withContext(Dispatchers.IO) {
        get("library.php?limit=${limit.coerceIn(1, 60)}").arr("entries").mapNotNull { LibraryEntry.from(it) }
    }

    suspend fun librarySearch(q: String): List<LibraryWork> = withContext(Dispatchers.IO) {
        // Results are read from items, or from results when items comes out empty, so either reply
        // shape fills the list.
        val j = get("library.php?action=search&q=" + enc(q))
        (j.arr("items").ifEmpty { j.arr("results") }).mapNotNull { LibraryWork.from(it) }
    }

    suspend fun libraryWork(workId: Int): Pair<LibraryWork, List<LibraryEntry>> = withContext(Dispatchers.IO) {
        // workId is an Int, so it is appended without enc.
        val j = get("library.php?action=work&id=" + workId)
        val work = LibraryWork.from(j.obj("work")) ?: throw ApiException(404, "livre introuvable")
        work to j.arr("entries").mapNotNull { LibraryEntry.from(it) }
    }

    suspend fun libraryResolve(work: LibraryWork): Pair<LibraryWork, List<LibraryEntry>> = withContext(Dispatchers.IO) {
        // Sends the whole work as JSON. A reply without a parsable work fails with 422.
        val j = post("library.php", JSONObject().put("action", "resolve").put("work", work.toJson()))
        val rw = LibraryWork.from(j.obj("work")) ?: throw ApiException(422, "livre invalide")
        rw to j.arr("entries").mapNotNull { LibraryEntry.from(it) }
    }


    suspend fun libraryDelete(entryId: Int) = withContext(Dispatchers.IO) {
        post("library.php", JSONObject().put("action", "delete").put("id", entryId))
        Unit
    }

    suspend fun follow(pseudo: String, remove: Boolean): Boolean = withContext(Dispatchers.IO) {
        // Returns the following flag from the reply, which is the state after the call rather than
        // an echo of remove.
        post(
            "follow.php",
            JSONObject().put("pseudo", pseudo).put("remove", if (remove) 1 else 0)
        ).bool("following")
    }


    // ── Étagères ──
    suspend fun shelfIds(shelf: String): List<String> = withContext(Dispatchers.IO) {
        get("shelf.php?shelf=${enc(shelf)}").strList("ids")
    }
    suspend fun toggleShelf(shelf: String, slug: String, remove: Boolean) = withContext(Dispatchers.IO) {
        post("shelf.php", JSONObject().put("shelf", shelf).put("id", slug).put("remove", if (remove) 1 else 0))
    }

    // ── Compteurs du site ──
    suspend fun readEvent(slug: String, chapterId: Int?, ch: Int, words: Int, full: Boolean) = withContext(Dispatchers.IO) {
        // Forwards to the five-argument overload. That overload takes chapterId last, so the two
        // signatures order their arguments differently.
        readEvent(slug, ch, words, full, chapterId)
    }

    // ── Progression (reprendre où on s'est arrêté) ──
    suspend fun progress(slug: String): Progress? = withContext(Dispatchers.IO) {
        // A null raw means no saved progress and returns null. Otherwise id falls back to the
        // requested slug and ch to 1.
        val item = get("progress.php?id=${enc(slug)}").obj("item")
        val j = item.raw ?: return@withContext null
        // scroll is read from raw with optDouble, defaulting to 0.0, then narrowed to Float.
        Progress(item.str("id", slug), item.int("ch", 1),
            j.optDouble("scroll", 0.0).toFloat(), item.int("para"), item.long("at"))
    }
    suspend fun saveProgress(slug: String, ch: Int, scroll: Float, para: Int, at: Long) = withContext(Dispatchers.IO) {
        // scroll is widened back to Double before it is put in the JSONObject.
        post("progress.php", JSONObject().put("id", slug).put("ch", ch)
            .put("scroll", scroll.toDouble()).put("para", para).put("at", at))
    }

    // ── Page Parler ──
    suspend fun talk(slug: String, ch: Int): TalkState = withContext(Dispatchers.IO) {
        parseTalk(get("comments.php?id=${enc(slug)}&ch=$ch"))
    }
    // Every comment action replies with the whole TalkState, which parseTalk rebuilds. parentId
    // defaults to 0.
    suspend fun talkAdd(slug: String, ch: Int, body: String, parentId: Int = 0): TalkState =
        withContext(Dispatchers.IO) { parseTalk(post("comments.php", JSONObject()
            .put("id", slug).put("ch", ch).put("action", "add").put("body", body).put("parent_id", parentId))) }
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
        Unit
    }
    suspend fun block(pseudo: String, remove: Boolean): Boolean = withContext(Dispatchers.IO) {
        // Returns the server's blocked flag after the change, like follow does with following.
        post("block.php", JSONObject().put("pseudo", pseudo).put("remove", if (remove) 1 else 0)).bool("blocked")
    }

    suspend fun series(slug: String): SeriesPage = withContext(Dispatchers.IO) {
        // The series slug falls back to the requested one, and books that Book.from rejects are
        // skipped.
        val root = get("series.php?id=" + enc(slug))
        val s = root.obj("series")
        val books = root.arr("books").mapNotNull { Book.from(it) }
        SeriesPage(
            slug = s.str("slug", slug),
            title = s.str("title"),
            authorName = s.str("author_name"),
            authorPseudo = s.str("author_pseudo"),
            books = books
        )
    }

    suspend fun appRelease(): AppRelease = withContext(Dispatchers.IO) {
        // page has a fixed fallback address. apk stays null when absent, so a missing file link is
        // distinguishable from an empty one.
        val a = get("app.php").obj("android")
        AppRelease(
            versionCode = a.int("version_code"),
            versionName = a.str("version_name"),
            page = a.str("page", "https://downloads.example/telecharger"),
            apk = a.strOrNull("apk")
        )
    }

    // ---------- announcements ----------
    suspend fun announcements(): List<Announce> = withContext(Dispatchers.IO) {
        val root = get("announcements.php")
        root.arr("items").map { Announce(it.int("id"), it.str("title"), it.str("body"), it.str("created_at")) }
    }

    // ---------- reviews ----------
    /** Fil d'avis paginé. [cursor] = curseur renvoyé par la page précédente (next_cursor). */
    suspend fun reviewsFeed(cursor: Int? = null, limit: Int = 20): ReviewsPage = withContext(Dispatchers.IO) {
        // limit is clamped to 1..40, so 100 becomes 40 and 0 becomes 1. A cursor is sent only when
        // it is positive, so null or 0 starts from the first page.
        val path = buildString {
            append("reviews.php?limit=").append(limit.coerceIn(1, 40))
            if (cursor != null && cursor > 0) append("&cursor=").append(cursor)
        }
        val root = get(path)
        // A next_cursor of 0 or less becomes null, which marks the last page.
        ReviewsPage(
            items = root.arr("items").mapNotNull { BookReview.from(it) },
            nextCursor = root.int("next_cursor").takeIf { it > 0 },
        )
    }

    /** Avis sur un livre (slug). [items] = avis, [mine] = le tien éventuel. */
    suspend fun reviewsForBook(slug: String, limit: Int = 20): ReviewsPage = withContext(Dispatchers.IO) {
        // Book reviews come as a single page, so nextCursor is always null here. mine is parsed
        // separately from items and stays null when Book.from finds no review there.
        val root = get("reviews.php?book=" + enc(slug) + "&limit=" + limit.coerceIn(1, 40))
        ReviewsPage(
            items = root.arr("items").mapNotNull { BookReview.from(it) },
            nextCursor = null,
            mine = BookReview.from(root.obj("mine")),
        )
    }

    /** Avis d'un utilisateur (par pseudo). */
    suspend fun reviewsForUser(pseudo: String, limit: Int = 40): List<BookReview> = withContext(Dispatchers.IO) {
        // The default of 40 is already the clamp maximum, so larger limits are cut to 40.
        val root = get("reviews.php?u=" + enc(pseudo) + "&limit=" + limit.coerceIn(1, 40))
        root.arr("items").mapNotNull { BookReview.from(it) }
    }

    /** Publie un avis sur un livre. */
    suspend fun reviewCreate(book: String, body: String): BookReview = withContext(Dispatchers.IO) {
        val root = post("reviews.php", JSONObject().put("action", "create").put("book", book).put("body", body))
        // Create and update both need the saved review back in item, otherwise they fail with 500.
        BookReview.from(root.obj("item")) ?: throw ApiException(500, "avis invalide")
    }

    /** Modifie ton avis. */
    suspend fun reviewUpdate(id: Int, body: String): BookReview = withContext(Dispatchers.IO) {
        val root = post("reviews.php", JSONObject().put("action", "update").put("id", id).put("body", body))
        BookReview.from(root.obj("item")) ?: throw ApiException(500, "avis invalide")
    }

    suspend fun reviewDelete(id: Int) = withContext(Dispatchers.IO) {
        post("reviews.php", JSONObject().put("action", "delete").put("id", id))
        Unit
    }

    suspend fun publishAnnouncement(title: String, body: String) = withContext(Dispatchers.IO) {
        post("announcements.php", JSONObject().put("title", title).put("body", body))
        Unit
    }


    suspend fun support(): SupportDesk = withContext(Dispatchers.IO) {
        SupportDesk.from(get("support.php"))
    }


    suspend fun likeCommunique(id: Int, remove: Boolean): Pair<Int, Boolean> = withContext(Dispatchers.IO) {
        // When the reply omits my_like, the fallback is !remove, the state the request asked for.
        // The like count comes only from the reply.
        val j = post("communiques.php", JSONObject()
            .put("action", "like").put("id", id).put("remove", if (remove) 1 else 0))
        j.int("likes") to j.bool("my_like", !remove)
    }

    // Returns only the reordered chapter list, not the book. dir is sent unchanged.
    suspend fun moveChapter(slug: String, chapterId: Int, dir: Int): List<Chapter> = withContext(Dispatchers.IO) {
        post("manuscript.php", JSONObject().put("id", slug)
            .put("action", "chapter_move").put("chapter_id", chapterId).put("dir", dir))
            .arr("chapters").map { Chapter.from(it) }
    }


    // ── Parsing ─────────────────────────────────────────────────────────────

    internal fun parseGoals(j: J): Goals {
        // Targets come from goals and progress from read and write. Both read and write use keys
        // day_words, week_words and year_books, so each is looked up in its own object.
        val g = j.obj("goals"); val read = j.obj("read"); val write = j.obj("write")
        return Goals(
            year = j.int("year"),
            readDay = g.int("read_day"), readWeek = g.int("read_week"), readYear = g.int("read_year"),
            writeDay = g.int("write_day"), writeWeek = g.int("write_week"), writeYear = g.int("write_year"),
            dayReadWords = read.int("day_words"), weekReadWords = read.int("week_words"), yearBooks = read.int("year_books"),
            dayChapters = read.int("day_chapters"), weekChapters = read.int("week_chapters"),
            dayWriteWords = write.int("day_words"), weekWriteWords = write.int("week_words"),
            yearParts = write.int("year_parts"), yearWriteBooks = write.int("year_books"),
        )
    }

    // myLike is true when either my_like or liked is true, so both reply shapes mark a liked item.
    private fun communique(j: J) = Communique(
        id = j.int("id"), body = j.str("body"), createdAt = j.str("created_at"),
        likes = j.int("likes"), myLike = j.bool("my_like") || j.bool("liked"),
    )

    // ── Talk ────────────────────────────────────────────────────────────────

    private fun talkComment(j: J): TalkComment = TalkComment(
        id = j.int("id"),
        body = j.str("body"),
        createdAt = j.str("created_at"),
        score = j.int("score"),
        likes = j.int("likes"),
        myVote = j.int("my_vote"),
        myLike = j.bool("my_like"),
        isAuthor = j.bool("is_author"),
        pinned = j.bool("pinned"),
        authorName = j.obj("author").str("display_name").ifBlank { j.obj("author").str("pseudo") },
        authorPseudo = j.obj("author").str("pseudo"),
        replies = j.arr("replies").map { talkComment(it) },
    )

    // Comments go through talkComment, which calls itself on replies, so nested threads are kept
    // to any depth.
    private fun parseTalk(j: J): TalkState = TalkState(
        chapterId = j.int("chapter_id"),
        comments = j.arr("comments").map { talkComment(it) },
        chapterLikes = j.int("chapter_likes"),
        myChapterLike = j.bool("my_chapter_like"),
        canPin = j.bool("can_pin"),
    )

    // displayName falls back to pseudo. bookSlug and bookTitle come from the nested book object
    // and may be null.
    private fun authorCard(j: J): AuthorCard {
        val b = j.obj("book")
        return AuthorCard(
            pseudo = j.str("pseudo"),
            displayName = j.str("display_name").ifBlank { j.str("pseudo") },
            avatar = j.strOrNull("avatar"),
            bookSlug = b.strOrNull("slug"),
            bookTitle = b.strOrNull("title"),
        )
    }

    // ── Couche HTTP ─────────────────────────────────────────────────────────

    private fun stringMap(j: J): Map<String, String> {
        // A null raw gives an empty map. Otherwise every key is copied into a LinkedHashMap in the
        // order raw's keys() returns them, and optString turns non-string values into text.
        val r = j.raw ?: return emptyMap()
        val out = LinkedHashMap<String, String>()
        r.keys().forEach { k -> out[k] = r.optString(k) }
        return out
    }

    // get and post differ only in whether call receives a body.
    internal fun get(path: String): J = call(path, null)

    internal fun post(path: String, body: JSONObject): J = call(path, body)

    // Handles replies like call, but the body is multipart form data. Each field becomes a text
    // part, and the bytes become one file part with the given mime and filename.
    internal fun postFile(path: String, fields: Map<String, String>, fileField: String, bytes: ByteArray,
                          mime: String, filename: String): J {
        try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            for ((k, v) in fields) builder.addFormDataPart(k, v)
            builder.addFormDataPart(fileField, filename, bytes.toRequestBody(mime.toMediaType()))
            val request = Request.Builder()
                .url((apiBase() + path).toHttpUrl())
                .header("Accept", "application/json").header("User-Agent", "WelrorelAndroid/1.0")
                .post(builder.build()).build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                // An empty body is parsed as {}. Text that is not JSON becomes ApiException with
                // the HTTP code and a message chosen by whether that code is 500 or above.
                val obj = try {
                    JSONObject(text.ifBlank { "{}" })
                } catch (e: Exception) {
                    throw ApiException(response.code,
                        if (response.code >= 500) "Quelque chose a coincé, de notre côté." else "Pas de réseau.")
                }
                val j = J(obj)
                // « ok » fait foi s'il est présent, sinon le code HTTP.
                if (if (obj.has("ok")) !j.bool("ok") else !response.isSuccessful) {
                    // Unlike call, this shows the server's error text for any status, 5xx
                    // included. An empty error falls back to the network message.
                    throw ApiException(response.code, j.str("error").ifBlank { "Pas de réseau." })
                }
                return j
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            // Any other exception, such as an I/O failure or a URL that toHttpUrl rejects, becomes
            // code 0. onTransport hears the friendly message only when isTransportFailure accepts
            // the exception.
            val m = friendlyNet(e); if (isTransportFailure(e)) onTransport(m); throw ApiException(0, m)
        }
    }

    // A null body sends a GET, and any body sends a JSON POST. The URL is apiBase() followed by
    // path, including its query string.
    private fun call(path: String, body: JSONObject?): J {
        try {
            // message holds the generic server-side text and is replaced only for failing replies
            // below 500.
            var message = "Quelque chose a coincé, de notre côté."
            val url = (apiBase() + path).toHttpUrl()
            val builder = Request.Builder().url(url).header("Accept", "application/json")
                .header("User-Agent", "WelrorelAndroid/1.0")
            if (body != null) builder.post(body.toString().toRequestBody(jsonType))
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string() ?: ""
                val obj = try {
                    JSONObject(text.ifBlank { "{}" })
                } catch (e: Exception) {
                    // A reply that is not JSON reads as a network problem below 500 and keeps the
                    // generic text at 500 and above.
                    throw ApiException(response.code, if (response.code < 500) "Pas de réseau." else message)
                }
                val j = J(obj)
                // « ok » fait foi s'il est présent, sinon le code HTTP.
                if (if (obj.has("ok")) !j.bool("ok") else !response.isSuccessful) {
                    val error = j.str("error")
                    // En 5xx, le message du serveur n'est pas montré.
                    if (response.code < 500) message = error.ifBlank { "Pas de réseau." }
                    throw ApiException(response.code, message)
                }
                return j
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            val m = friendlyNet(e); if (isTransportFailure(e)) onTransport(m); throw ApiException(0, m)
        }
    }

    // Uses form encoding, where spaces become +: "a b&c" is encoded as "a+b%26c".
    internal fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    private fun JSONObject.putFanfic(fanfic: Boolean, sources: List<SourceWork>,
                                     fandom: String, disclaimer: Boolean): JSONObject {
        put("is_fanfic", if (fanfic) 1 else 0)
        // fandom is the source titles joined with " · ". The typed fandom is used only when that
        // join is blank, for example when there are no sources.
        put("fandom", sources.joinToString(" · ") { it.title }.ifBlank { fandom })
        put("fanfic_disclaimer", if (disclaimer) 1 else 0)
        // is_fanfic and fanfic_disclaimer are always set, while sources_json is added only for a
        // fanfic that has at least one source.
        if (fanfic && sources.isNotEmpty()) put("sources_json", sources.toSourcesJson())
        return this
    }

    suspend fun books(rayon: String?): List<Book> {
        // A null or blank rayon sends no filter and fetches the unfiltered books list.
        val q = if (rayon.isNullOrBlank()) "" else "?rayon=" + enc(rayon)
        return get("books.php" + q).arr("books").mapNotNull { Book.from(it) }
    }

    suspend fun libraryAdd(
        work: LibraryWork,
        today: Boolean,
        favorite: Boolean,
        mediaType: String?,
        year: Int?,
        month: Int?,
        day: Int?,
        rating: Float?,
        review: String?,
    ): LibraryEntry {
        val payload =
            JSONObject()
                .put("action", "add")
                .put("work", work.toJson())
                .put("today", if (today) 1 else 0)
                .put("is_favorite", if (favorite) 1 else 0)
        if (!mediaType.isNullOrBlank()) payload.put("media_type", mediaType)
        // work_id is added only when the work has a positive id.
        work.id?.takeIf { it > 0 }?.let { payload.put("work_id", it) }
        // Read date parts are sent only when today is false. Each null part is left out, so a year
        // with no month sends read_year alone.
        if (!today) {
            year?.let { payload.put("read_year", it) }
            month?.let { payload.put("read_month", it) }
            day?.let { payload.put("read_day", it) }
        }
        if (rating != null) payload.put("rating", rating.toDouble())
        if (!review.isNullOrBlank()) payload.put("review", review)
        val data = post("library.php", payload)
        return LibraryEntry.from(data.obj("entry")) ?: throw ApiException(500, "enregistrement impossible")
    }

    suspend fun libraryUpdate(
        entryId: Int,
        today: Boolean,
        favorite: Boolean,
        mediaType: String?,
        year: Int?,
        month: Int?,
        day: Int?,
        rating: Float?,
        review: String?,
    ): LibraryEntry {
        val payload =
            JSONObject()
                .put("action", "update")
                .put("id", entryId)
                .put("today", if (today) 1 else 0)
                .put("is_favorite", if (favorite) 1 else 0)
        // Unlike libraryAdd, absent values are still sent: media_type and rating as JSON null,
        // review as an empty string.
        if (!mediaType.isNullOrBlank()) payload.put("media_type", mediaType) else payload.put("media_type", JSONObject.NULL)
        if (!today) {
            year?.let { payload.put("read_year", it) }
            month?.let { payload.put("read_month", it) }
            day?.let { payload.put("read_day", it) }
        }
        if (rating != null) payload.put("rating", rating.toDouble()) else payload.put("rating", JSONObject.NULL)
        payload.put("review", review ?: "")
        val data = post("library.php", payload)
        return LibraryEntry.from(data.obj("entry")) ?: throw ApiException(500, "enregistrement impossible")
    }

    suspend fun readEvent(
        slug: String,
        ch: Int,
        words: Int,
        full: Boolean,
        chapterId: Int?,
    ): J {
        val o =
            JSONObject()
                .put("id", slug)
                .put("ch", ch)
                .put("words", words)
                .put("full", if (full) 1 else 0)
        // chapter_id is added only when non-null, so the key is missing rather than null.
        if (chapterId != null) o.put("chapter_id", chapterId)
        return post("read.php", o)
    }

    suspend fun register(pseudo: String, email: String, password: String): User {
        val o =
            JSONObject()
                .put("pseudo", pseudo)
                .put("email", email)
                .put("password", password)
                .put("age_ok", true)
        // age_ok is always sent as true. The reply's user must parse, or the call fails with 500.
        return User.from(post("register.php", o).obj("user")) ?: throw ApiException(500, "session invalide")
    }

    suspend fun saveChapter(
        slug: String,
        title: String,
        body: String,
        section: String,
        mode: String,
        chapterId: Int?,
        publishAt: String?,
    ): Pair<Book, List<Chapter>> {
        val o =
            JSONObject()
                .put("id", slug)
                .put("action", "chapter")
                .put("title", title)
                .put("body", body)
                .put("section", section)
                .put("mode", mode)
        // chapter_id is sent only for positive ids, so null or 0 leaves it out. publish_at is sent
        // only when non-blank.
        if (chapterId != null && chapterId > 0) o.put("chapter_id", chapterId)
        if (!publishAt.isNullOrBlank()) o.put("publish_at", publishAt)

        val r = post("manuscript.php", o)
        val book = Book.from(r.obj("book")) ?: throw ApiException(500, "enregistrement impossible")
        val chapters = r.arr("chapters").map { Chapter.from(it) }
        return book to chapters
    }

    suspend fun saveGoals(values: Map<String, Int>): Goals {
        val o = JSONObject()
        // Keys are sent exactly as given, and the reply is parsed by parseGoals just like goals().
        for ((k, v) in values) o.put(k, v)
        return parseGoals(post("goals.php", o))
    }

    suspend fun settings(
        alias: String,
        bio: String,
        bgKey: String,
        instagram: String,
        x: String,
        letterboxd: String,
        otherLabel: String,
        otherUrl: String,
        shelves: Map<String, Boolean>,
    ): User {
        val o =
            JSONObject()
                .put("alias", alias)
                .put("bio", bio)
                .put("bg_key", bgKey)
                .put("link_instagram", instagram)
                .put("link_x", x)
                .put("link_letterboxd", letterboxd)
                .put("link_other_label", otherLabel)
                .put("link_other_url", otherUrl)
        // Each shelf flag is sent under its own map key as 1/0, alongside the fixed profile
        // fields.
        for ((k, v) in shelves) o.put(k, if (v) 1 else 0)
        return User.from(post("settings.php", o).obj("user")) ?: throw ApiException(500, "enregistrement impossible")
    }

    /** Envoie une action au support et renvoie l'état du bureau de support. */
    suspend fun supportAct(action: String, kind: String = "",
        target: String = "", on: Boolean? = null, id: Int? = null,
        pseudo: String? = null, androidNote: String? = null, writerNote: String? = null): SupportDesk = withContext(Dispatchers.IO) {
        // kind, target and pseudo are left out when blank. on and id are left out when null. The
        // two notes are left out only when null, so an empty note is still sent.
        val q = JSONObject().put("action", action)
        if (kind.isNotBlank()) q.put("kind", kind)
        if (target.isNotBlank()) q.put("target", target)
        if (on != null) q.put("on", if (on) 1 else 0)
        if (id != null) q.put("id", id)
        if (!pseudo.isNullOrBlank()) q.put("pseudo", pseudo)
        if (androidNote != null) q.put("android_note", androidNote)
        if (writerNote != null) q.put("writer_note", writerNote)
        SupportDesk.from(post("support.php", q))
    }

    /** Téléversement de couverture, avec les métadonnées du livre. */
    suspend fun uploadBookCover(
        slug: String, book: Book, bytes: ByteArray,
    ): Pair<Book, List<Chapter>> = withContext(Dispatchers.IO) {
        // Rebuilds the same keys saveBookMeta sends, as text fields taken from book. Numbers and
        // flags become strings, such as "1" or "0". A single genre ["a"] gives genre "a" and
        // genre2 "". series_on is "1" only for a non-blank seriesTitle, and tags are joined with
        // commas.
        val f = linkedMapOf(
            "id" to slug,
            "action" to "meta",
            "title" to book.title,
            "synopsis" to book.synopsis,
            "genre" to book.genres.getOrElse(0) { "" },
            "genre2" to book.genres.getOrElse(1) { "" },
            "status" to book.status,
            "warnings" to book.warningKeys.joinToString(","),
            "tags" to book.tags.joinToString(","),
            "series_on" to if (!book.seriesTitle.isNullOrBlank()) "1" else "0",
            "series_title" to (book.seriesTitle ?: ""),
            "volume" to (book.volume ?: 0).toString(),
            "is_fanfic" to if (book.isFanfic) "1" else "0",
            "fandom" to (book.fandom ?: ""),
            "fanfic_disclaimer" to if (book.fanficDisclaimer) "1" else "0",
            "sources_json" to if (book.sources.isNotEmpty())
                book.sources.toSourcesJson() else "",
            "coming_soon" to if (book.comingSoon) "1" else "0",
            "promo_ok" to if (book.promoOk) "1" else "0",
        )
        // The image part is always labelled image/jpeg and cover.jpg, whatever the bytes contain.
        val r = postFile("manuscript.php", f, "cover", bytes, "image/jpeg", "cover.jpg")
        val b = Book.from(r.obj("book")) ?: throw ApiException(500, "couverture impossible")
        b to r.arr("chapters").map { Chapter.from(it) }
    }
}


/** Le portfolio d'un·e auteur·e. */
data class Portfolio(val books: List<Book>, val chapters: List<Chapter>, val slugs: List<String>)

/** Un export CBT et son mot de passe. */
data class CbtExport(
    val bytes: ByteArray,
    val password: String,
    val slug: String,
    val title: String,
) {
    /**
     * Compares bytes by content. A data class's generated equals would compare the array
     * references instead.
     */
    override fun equals(other: Any?) =
        other is CbtExport &&
            bytes.contentEquals(other.bytes) &&
            password == other.password &&
            slug == other.slug &&
            title == other.title
    /**
     * Folds the four hashes with 31, using content for the bytes: hashes 1, 2, 3 and 4 give
     * 31·1+2=33, 31·33+3=1026, then 31·1026+4=31810.
     */
    override fun hashCode() =
        31 * (31 * (31 * bytes.contentHashCode() + password.hashCode()) + slug.hashCode()) + title.hashCode()
}

/** Un chapitre d'un CBT et sa Sourate. */
data class CbtChapter(val number: Int, val title: String, val sourate: String)

/** Un manuscrit ouvert en lecture. */
data class Manuscript(
    val id: Int,
    val title: String,
    val author: String,
    val chapters: List<Chapter>,
)

/** Une fiche (personnage / lieu / objet) du chapitre de chroniques d'un·e auteur·e. */
data class ChronicleItem(
    val q: String,
    val nom: String,
    val details: String,
)

/** Un chapitre de chroniques daté ; ses fiches. */
data class ChronicleEntry(
    val id: Int,
    val chapter: Int,
    val chapterTitle: String,
    val createdAt: String,
    val items: List<ChronicleItem>,
)

/** La branche chroniques : son nom et ses chapitres. */
data class ChroniclesBranch(val name: String, val entries: List<ChronicleEntry>)

/** Un chapitre du manuscrit, pour le CBT. */
data class ManuscriptChapter(
    val id: Int,
    val number: Int,
    val title: String,
    val font: String,
    val format: String,
    val content: String,
)

/** Tout le nécessaire pour construire le CBT : méta, chapitres, réglages et monde. */
data class ManuscritExport(
    val slug: String,
    val title: String,
    val disclaimer: String,
    val fanfic: Boolean,
    val fandom: String,
    val chapters: List<ManuscriptChapter>,
    // Les relations des chroniques.
    val world: CbtWorld = CbtWorld(),
    // Les auteurs liés pour une fanfic, avec leur œuvre et l'URL de leur portrait.
    val sourceWorks: List<SourceWork> = emptyList(),
)

/** Les relations des chroniques, portées par le CBT. */
data class CbtWorld(
    val entities: List<CbtEntity> = emptyList(),
    val edges: List<CbtEdge> = emptyList(),
)

/** Une entité des chroniques : son type, son q et ses aliases. */
data class CbtEntity(
    val q: String,
    val t: String,
    val aliases: List<String> = emptyList(),
)

/** Une relation entre entités. */
data class CbtEdge(
    val s: String,
    val p: String,
    val o: String,
)

