package com.welrorel.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import org.json.JSONObject

// This file shows part of the WelrorelApi class: its suspending API calls
// for series, app releases, announcements and reviews, run on the IO dispatcher.
// Used here, declared in other parts:
//   fun get(path: String): J
//   fun post(path: String, body: JSONObject): J
//   fun enc(v: String): String
class WelrorelApi {

    companion object {
        /**
         * Every call goes through this client: it sends and stores cookies through jar, uses only
         * modern TLS, and gives up after 25 s to connect or 40 s per read or write.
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

    suspend fun series(slug: String): SeriesPage = withContext(Dispatchers.IO) {
        val root = get("series.php?id=" + enc(slug))
        val s = root.obj("series")
        // Books that Book.from cannot read are dropped instead of failing the whole page.
        val books = root.arr("books").mapNotNull { Book.from(it) }
        SeriesPage(
            slug = s.str("slug", slug),
            title = s.str("title"),
            author = s.str("author_name"),
            pseudo = s.str("author_pseudo"),
            books = books
        )
    }

    suspend fun appRelease(): AppRelease = withContext(Dispatchers.IO) {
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
        val path = buildString {
            // The server is sent a limit between 1 and 40 only; for example, 0 becomes 1 and 100
            // becomes 40.
            append("reviews.php?limit=").append(limit.coerceIn(1, 40))
            // A null, zero or negative cursor is left out, so the first page is requested.
            if (cursor != null && cursor > 0) append("&cursor=").append(cursor)
        }
        val root = get(path)
        // A next_cursor of zero or less means there are no more pages, so nextCursor is null.
        ReviewsPage(
            items = root.arr("items").mapNotNull { BookReview.from(it) },
            nextCursor = root.int("next_cursor").takeIf { it > 0 },
        )
    }

    /** Avis sur un livre (slug). [items] = avis, [mine] = le tien éventuel. */
    suspend fun reviewsForBook(slug: String, limit: Int = 20): ReviewsPage = withContext(Dispatchers.IO) {
        val root = get("reviews.php?book=" + enc(slug) + "&limit=" + limit.coerceIn(1, 40))
        ReviewsPage(
            items = root.arr("items").mapNotNull { BookReview.from(it) },
            nextCursor = null,
            mine = BookReview.from(root.obj("mine")),
        )
    }

    /** Avis d'un utilisateur (par pseudo). */
    suspend fun reviewsForUser(pseudo: String, limit: Int = 40): List<BookReview> = withContext(Dispatchers.IO) {
        val root = get("reviews.php?u=" + enc(pseudo) + "&limit=" + limit.coerceIn(1, 40))
        root.arr("items").mapNotNull { BookReview.from(it) }
    }

    /** Publie un avis sur un livre. */
    suspend fun reviewCreate(book: String, body: String): BookReview = withContext(Dispatchers.IO) {
        val root = post("reviews.php", JSONObject().put("action", "create").put("book", book).put("body", body))
        // A reply whose item cannot be read as a review counts as a server error (500).
        BookReview.from(root.obj("item")) ?: throw ApiException(500, "avis invalide")
    }

    /** Modifie ton avis. */
    suspend fun reviewUpdate(id: Int, body: String): BookReview = withContext(Dispatchers.IO) {
        val root = post("reviews.php", JSONObject().put("action", "update").put("id", id).put("body", body))
        BookReview.from(root.obj("item")) ?: throw ApiException(500, "avis invalide")
    }

    /**
     * The reply body is ignored; the call only fails if post throws.
     */
    suspend fun reviewDelete(id: Int) = withContext(Dispatchers.IO) {
        post("reviews.php", JSONObject().put("action", "delete").put("id", id))
        Unit
    }

    suspend fun publishAnnouncement(title: String, body: String) = withContext(Dispatchers.IO) {
        post("announcements.php", JSONObject().put("title", title).put("body", body))
        Unit
    }

}
