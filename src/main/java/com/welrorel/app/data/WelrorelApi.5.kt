package com.welrorel.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Client réseau : encapsule OkHttp + le stockage du cookie de session
 * + la file d'envoi persistante, et expose les opérations métier.
 * Toutes les méthodes sont suspendues et s'exécutent hors du thread UI.
 */
class WelrorelApi(private val pref: Pref) {

    /**
     * The store is created before the client, because client(store) installs it as the cookie jar
     * that carries the session cookie.
     */
    val store = CookieStore(pref)
    val outbox = Outbox(pref)
    val http: OkHttpClient = client(store)

    companion object {
        // Every request made through this client shares the jar, so the session stays shared.
        // Connections are limited to ConnectionSpec.MODERN_TLS, so servers that offer only older
        // TLS are refused.
        fun client(jar: CookieStore): OkHttpClient = OkHttpClient.Builder()
            .cookieJar(jar)
            .connectTimeout(25, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .followRedirects(true)
            // TLS moderne uniquement.
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
            .build()
    }

    // ---- Profils ----
    suspend fun profile(pseudo: String): ProfileData = withContext(Dispatchers.IO) {
        val j = get("profile.php?u=" + enc(pseudo))
        // A missing or unparsable "profile" object becomes a 404 rather than an empty profile.
        val user = User.from(j.obj("profile")) ?: throw ApiException(404, "profil introuvable")
        // Items that Book.from cannot parse are dropped silently, so the lists may be shorter than
        // the server sent.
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

    /**
     * Results are read from "items". If that array is empty, "results" is used instead.
     */
    suspend fun librarySearch(q: String): List<LibraryWork> = withContext(Dispatchers.IO) {
        val j = get("library.php?action=search&q=" + enc(q))
        (j.arr("items").ifEmpty { j.arr("results") }).mapNotNull { LibraryWork.from(it) }
    }

    suspend fun libraryWork(workId: Int): Pair<LibraryWork, List<LibraryEntry>> = withContext(Dispatchers.IO) {
        val j = get("library.php?action=work&id=" + workId)
        val work = LibraryWork.from(j.obj("work")) ?: throw ApiException(404, "livre introuvable")
        work to j.arr("entries").mapNotNull { LibraryEntry.from(it) }
    }

    suspend fun libraryResolve(work: LibraryWork): Pair<LibraryWork, List<LibraryEntry>> = withContext(Dispatchers.IO) {
        // The server returns its own version of the work, which is used instead of the one passed
        // in. No "work" in the reply raises 422.
        val j = post("library.php", JSONObject().put("action", "resolve").put("work", work.toJson()))
        val rw = LibraryWork.from(j.obj("work")) ?: throw ApiException(422, "livre invalide")
        rw to j.arr("entries").mapNotNull { LibraryEntry.from(it) }
    }

    /**
     * Only non-null optional fields are sent; nulls are omitted rather than sent as JSON null.
     * Booleans are sent as 1 or 0.
     */
    suspend fun libraryAdd(work: LibraryWork, today: Boolean, year: Int?, month: Int?, day: Int?, rating: Float?, review: String?, favorite: Boolean, mediaType: String? = null): LibraryEntry = withContext(Dispatchers.IO) {
        val body = JSONObject().put("action", "add").put("work", work.toJson())
            .put("today", if (today) 1 else 0).put("favorite", if (favorite) 1 else 0)
        mediaType?.let { body.put("media_type", it) }
        year?.let { body.put("year", it) }
        month?.let { body.put("month", it) }
        day?.let { body.put("day", it) }
        // The Float rating is widened to Double for JSONObject, so 3.5f is sent as 3.5.
        rating?.let { body.put("rating", it.toDouble()) }
        review?.let { body.put("review", it) }
        LibraryEntry.from(post("library.php", body).obj("entry")) ?: throw ApiException(422, "entrée invalide")
    }

    /**
     * Same body rules as libraryAdd, but the entry is identified by "id" instead of a work.
     */
    suspend fun libraryUpdate(entryId: Int, today: Boolean, year: Int?, month: Int?, day: Int?, rating: Float?, review: String?, favorite: Boolean, mediaType: String? = null): LibraryEntry = withContext(Dispatchers.IO) {
        val body = JSONObject().put("action", "update").put("id", entryId)
            .put("today", if (today) 1 else 0).put("favorite", if (favorite) 1 else 0)
        mediaType?.let { body.put("media_type", it) }
        year?.let { body.put("year", it) }
        month?.let { body.put("month", it) }
        day?.let { body.put("day", it) }
        rating?.let { body.put("rating", it.toDouble()) }
        review?.let { body.put("review", it) }
        LibraryEntry.from(post("library.php", body).obj("entry")) ?: throw ApiException(422, "entrée invalide")
    }

    suspend fun libraryDelete(entryId: Int) = withContext(Dispatchers.IO) {
        // The response body is ignored. Only failures raised by post reach the caller.
        post("library.php", JSONObject().put("action", "delete").put("id", entryId))
        Unit
    }

    /**
     * Returns the "following" state reported by the server, not the requested one.
     */
    suspend fun follow(pseudo: String, remove: Boolean): Boolean = withContext(Dispatchers.IO) {
        post(
            "follow.php",
            JSONObject().put("pseudo", pseudo).put("remove", if (remove) 1 else 0)
        ).bool("following")
    }

}
