package com.welrorel.app.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class WelrorelApi(
    private val client: OkHttpClient,
    private val onTransport: (String?) -> Unit = {},
) {
    companion object {
        fun client(jar: CookieStore): OkHttpClient =
            okhttp3.OkHttpClient.Builder()
                .cookieJar(jar)
                .connectTimeout(25, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS)
                .followRedirects(true)
                .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
                .build()
    }

    // Builds its own client around the cookie store, so session cookies persist between calls.
    constructor(jar: CookieStore, onTransport: (String?) -> Unit = {})
        : this(client(jar), onTransport)

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    suspend fun support(): SupportDesk = withContext(Dispatchers.IO) {
        SupportDesk.from(get("support.php"))
    }

    suspend fun supportAct(action: String, kind: String = "", target: String = "",
                           on: Boolean? = null, id: Int? = null, pseudo: String? = null,
                           androidNote: String? = null, writerNote: String? = null): SupportDesk = withContext(Dispatchers.IO) {
        // Empty strings and null values are left out of the body entirely rather than sent as
        // blanks, so the server can tell an unset field from an empty one.
        val b = JSONObject().put("action", action)
        if (kind.isNotEmpty()) b.put("kind", kind)
        if (target.isNotEmpty()) b.put("target", target)
        if (on != null) b.put("on", on)
        if (id != null) b.put("id", id)
        if (pseudo != null) b.put("pseudo", pseudo)
        if (androidNote != null) b.put("android_note", androidNote)
        if (writerNote != null) b.put("writer_note", writerNote)
        SupportDesk.from(post("support.php", b))
    }

    suspend fun likeCommunique(id: Int, remove: Boolean): Pair<Int, Boolean> = withContext(Dispatchers.IO) {
        val j = post("communiques.php", JSONObject()
            .put("action", "like").put("id", id).put("remove", if (remove) 1 else 0))
        // When the reply has no "my_like", the state is assumed to be the requested one, so
        // removing gives false and liking gives true.
        j.int("likes") to j.bool("my_like", !remove)
    }

    suspend fun moveChapter(slug: String, chapterId: Int, dir: Int): List<Chapter> = withContext(Dispatchers.IO) {
        post("manuscript.php", JSONObject().put("id", slug)
            .put("action", "chapter_move").put("chapter_id", chapterId).put("dir", dir))
            .arr("chapters").map { Chapter.from(it) }
    }

    /** Upload de la couverture d'un livre (multipart). */
    suspend fun uploadBookCover(slug: String, book: Book, bytes: ByteArray): Pair<Book, List<Chapter>> = withContext(Dispatchers.IO, {
        val fields = mapOf(
            "id" to slug, // param 'id' dans l'API = slug du livre
            "action" to "save_book",
            "b_title" to book.title,
            "b_blurb" to (book.blurb ?: ""),
            "b_cat" to book.cat,
            "b_lang" to book.lang,
            "b_license" to book.license,
            "b_copyright" to book.copyright,
        )
        // The multipart form repeats every book field along with the image, and the reply carries
        // the updated book and its chapter list.
        val j = postFile("cover.php", fields, "cover_file", bytes, "image/jpeg", "cover.jpg")
        val book2 = j.obj("book").toBook()
        val chaps = j.arr("chapters").map { Chapter.from(it) }
        book2 to chaps
    })

    // ── Parsing ─────────────────────────────────────────────────────────────

    internal fun parseGoals(j: J): Goals {
        val g = j.obj("goals"); val read = j.obj("read"); val write = j.obj("write")
        return Goals(
            year = j.int("year"),
            g_read_day = g.int("read_day"), g_read_week = g.int("read_week"), g_read_year = g.int("read_year"),
            g_write_day = g.int("write_day"), g_write_week = g.int("write_week"), g_write_year = g.int("write_year"),
            day_words = read.int("day_words"), week_words = read.int("week_words"), n_books = read.int("year_books"),
            agg_day_chapters = read.int("day_chapters"), agg_week_chapters = read.int("week_chapters"),
            d_words = write.int("day_words"), w_words = write.int("week_words"),
            year_parts = write.int("year_parts"), year_books_w = write.int("year_books"),
        )
    }

    private fun communique(j: J) = Communique(
        id = j.int("id"), body = j.str("body"), created_at = j.str("created_at"),
        likes = j.int("likes"), my_like = j.bool("my_like") || j.bool("liked"),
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

    private fun parseTalk(j: J): TalkState = TalkState(
        chapterId = j.int("chapter_id"),
        comments = j.arr("comments").map { talkComment(it) },
        chapterLikes = j.int("chapter_likes"),
        myChapterLike = j.bool("my_chapter_like"),
        canPin = j.bool("can_pin"),
    )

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
        // A missing object yields an empty map. Each value is read through optString, so
        // non-string values arrive as their string form.
        val r = j.raw ?: return emptyMap()
        val out = LinkedHashMap<String, String>()
        r.keys().forEach { k -> out[k] = r.optString(k) }
        return out
    }

    internal fun get(path: String): J = call(path, null)

    internal fun post(path: String, body: JSONObject): J = call(path, body)

    internal fun postFile(path: String, fields: Map<String, String>, fileField: String, bytes: ByteArray,
                          mime: String, filename: String): J {
        try {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            for ((k, v) in fields) builder.addFormDataPart(k, v)
            builder.addFormDataPart(fileField, filename, bytes.toRequestBody(mime.toMediaType()))
            val request = Request.Builder()
                .url("https://service.example/api/$path".toHttpUrl())
                .header("Accept", "application/json").header("User-Agent", "WelrorelAndroid/1.0")
                .post(builder.build()).build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                val obj = try {
                    // A blank body counts as "{}", as in call().
                    JSONObject(text.ifBlank { "{}" })
                } catch (e: Exception) {
                    throw ApiException(response.code,
                        if (response.code >= 500) "Quelque chose a coincé, de notre côté." else "Pas de réseau.")
                }
                val j = J(obj)
                // « ok » fait foi s'il est présent, sinon le code HTTP.
                if (if (obj.has("ok")) !j.bool("ok") else !response.isSuccessful) {
                    throw ApiException(response.code, j.str("error").ifBlank { "Pas de réseau." })
                }
                return j
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            val m = friendlyNet(e); if (isTransportFailure(e)) onTransport(m); throw ApiException(0, m)
        }
    }

    private fun call(path: String, body: JSONObject?): J {
        try {
            var message = "Quelque chose a coincé, de notre côté."
            val url = "https://service.example/api/$path".toHttpUrl()
            val builder = Request.Builder().url(url).header("Accept", "application/json")
                .header("User-Agent", "WelrorelAndroid/1.0")
            if (body != null) builder.post(body.toString().toRequestBody(jsonType))
            client.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string() ?: ""
                val obj = try {
                    // An empty or blank body is parsed as "{}", so a bodiless 204 counts as
                    // success and a bodiless 4xx still fails on its status code.
                    JSONObject(text.ifBlank { "{}" })
                } catch (e: Exception) {
                    // A body that is not JSON maps to "Pas de réseau." below 500 and to the
                    // generic server message at 500 and above, so the user never sees raw HTML or
                    // proxy text.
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
            // Any other exception becomes code 0. onTransport only hears about failures that
            // isTransportFailure accepts, and the exception is thrown either way.
            val m = friendlyNet(e); if (isTransportFailure(e)) onTransport(m); throw ApiException(0, m)
        }
    }

    internal fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    private fun JSONObject.putFanfic(fanfic: Boolean, sources: List<SourceWork>,
                                     fandom: String, disclaimer: Boolean): JSONObject {
        put("is_fanfic", if (fanfic) 1 else 0)
        // Source titles joined with " · " take precedence over fandom; fandom is used only when
        // the list is empty or every title is blank.
        put("fandom", sources.joinToString(" · ") { it.title }.ifBlank { fandom })
        put("fanfic_disclaimer", if (disclaimer) 1 else 0)
        // sources_json is sent only for a fanfic with at least one source, whereas is_fanfic and
        // fanfic_disclaimer are always sent as 1 or 0.
        if (fanfic && sources.isNotEmpty()) put("sources_json", sources.toSourcesJson())
        return this
    }
}
