package com.welrorel.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.json.JSONObject

class WelrorelApi(
    private val client: OkHttpClient,
    private val onTransport: (String) -> Unit = {},
) {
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

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    fun httpClient(): OkHttpClient = client

    // ───── Moi / session ─────

    /** Récupère le compte courant + l'état vivant du compte (boîte, genres, statuts, avertissements). */
    suspend fun me(): Pair<User, MeExtras> = withContext(Dispatchers.IO) {
        val j = get("me.php")
        val extras = MeExtras(
            unread = j.int("unread"),
            genres = j.strList("genres").ifEmpty { allowedGenres() },
            statuses = stringMap(j.obj("statuses")),
            warnings = stringMap(j.obj("warnings")),
            written = j.arr("written").map { it.str("slug") to it.str("title") },
        )
        val user = User.from(j.obj("user"))
        user to extras
    }

    suspend fun login(email: String, password: String): User = withContext(Dispatchers.IO) {
        val body = JSONObject().put("email", email).put("password", password)
        val j = post("login.php", body)
        // A successful reply without a usable user object is treated as a failed session.
        User.from(j.obj("user")) ?: throw ApiException(500, "session invalide")
    }

    suspend fun register(pseudo: String, email: String, password: String): User = withContext(Dispatchers.IO) {
        val body = JSONObject().put("pseudo", pseudo).put("email", email).put("password", password)
        val j = post("register.php", body)
        User.from(j.obj("user")) ?: throw ApiException(500, "inscription impossible")
    }

    suspend fun logout(): J = withContext(Dispatchers.IO) {
        post("logout.php", JSONObject())
    }

    /** Envoie un message au support. */
    suspend fun sendContact(kind: String, body: String) = withContext(Dispatchers.IO) {
        val b = JSONObject().put("kind", kind).put("body", body)
        post("feedback.php", b)
        Unit
    }

    // ───── Accueil & catalogue ─────

    suspend fun home(): HomeData = withContext(Dispatchers.IO) {
        val j = get("home.php")
        val shelves = mutableMapOf<String, List<Book>>()
        val s = j.obj("shelves")
        // Only these eight shelf keys are read; any key not listed is ignored, and a missing key
        // gives an empty list.
        for (k in listOf("new", "soon", "now", "discover", "picks", "firsts", "ongoing", "finished")) {
            // Entries that Book.from rejects are dropped rather than failing the whole home page.
            shelves[k] = s.arr(k).mapNotNull { Book.from(it) }
        }
        HomeData(
            featured = Book.from(j.obj("featured")),
            shelves = shelves,
            authors = j.arr("authors").map { authorCard(it) },
            genres = j.strList("genres"),
        )
    }

    /** Catalogue complet, optionnellement filtré par rayon. */
    suspend fun books(rayon: String? = null): List<Book> = withContext(Dispatchers.IO) {
        // An empty or null rayon yields the unfiltered catalogue; any other value is URL-encoded
        // before it goes into the query string.
        val path = "books.php" + if (rayon.isNullOrEmpty()) "" else "?genre=${enc(rayon)}"
        get(path).arr("books").mapNotNull { Book.from(it) }
    }

    suspend fun viewBook(slug: String) = withContext(Dispatchers.IO) {
        val b = JSONObject().put("id", slug)
        post("view.php", b)
        Unit
    }

    suspend fun book(slug: String): BookDetail = withContext(Dispatchers.IO) {
        val j = get("books.php?id=${enc(slug)}")
        // The same "book" object feeds the summary, chapters, series and audience below, so a
        // missing book stops here with a 404.
        val book = Book.from(j.obj("book")) ?: throw ApiException(404, "livre introuvable")
        BookDetail(
            book = book,
            chapters = j.obj("book").arr("chapters").map { Chapter.from(it) },
            previewChapters = j.obj("book").int("preview_ch", 1),
            seriesVolumes = j.obj("book").arr("series_volumes").map {
                SeriesVolume(
                    slug = it.str("slug"),
                    title = it.str("title"),
                    volume = it.int("volume"),
                )
            },
            readingActivity = j.obj("book").obj("audience").let { a ->
                if (a.raw == null) {
                    // Without an "audience" object the reading activity stays null rather than
                    // showing zero counts.
                    null
                } else {
                    // Chapter numbers come from array order, so the first row is number 1; the
                    // server must send rows in chapter order.
                    BookAudience(
                        pageViews = a.int("page_views"),
                        pageViews7d = a.int("page_views_7d"),
                        chapterReads = a.arr("chapters").mapIndexed { i, row ->
                            ChapterReadRow(
                                bookTitle = book.title,
                                title = row.str("title"),
                                number = i + 1,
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
        val j = get("books.php?id=${enc(slug)}").obj("book")
        // A null raw means the response held no "book" object, so this reports the same 404 as
        // book() does.
        val raw = j.raw ?: throw ApiException(404, "livre introuvable")
        // Re-parsing the serialized text gives the caller an independent copy, so edits to the
        // returned object never reach the parsed response.
        JSONObject(raw.toString())
    }

}
