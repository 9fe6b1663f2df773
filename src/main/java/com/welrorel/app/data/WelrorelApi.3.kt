package com.welrorel.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Accès à l'API du site.
 * La session est portée par les cookies d'un [CookieJar] persistant ; les échecs remontent en [ApiException].
 */
class WelrorelApi {

    companion object {
        /**
         * Only ConnectionSpec.MODERN_TLS is allowed, so plain-HTTP and older-TLS connections fail
         * instead of falling back. The cookie jar keeps the session, and redirects are followed
         * with their cookies.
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
        // Booleans go out as 1 or 0 and warnings as one comma-joined string. For example,
        // ["a","b"] becomes "a,b" and an empty list becomes an empty string.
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
        // This runs on Dispatchers.IO because post performs a blocking network call.
        val j = post("manuscript.php", body)
        val book = Book.from(j.obj("book")) ?: throw ApiException(500, "enregistrement impossible")
        // The caller receives the book and chapter list exactly as the server returns them after
        // the save, so local state can be replaced rather than patched.
        book to j.arr("chapters").map { Chapter.from(it) }
    }

    suspend fun deleteChapter(slug: String, chapterId: Int): Pair<Book, List<Chapter>> =
        withContext(Dispatchers.IO) {
            // The manuscript is identified by its slug in "id", and the chapter by its numeric id.
            val body = JSONObject()
                .put("id", slug)
                .put("action", "chapter_delete")
                .put("chapter_id", chapterId)
            val j = post("manuscript.php", body)
            val book = Book.from(j.obj("book")) ?: throw ApiException(500, "suppression impossible")
            // After a deletion, the returned chapter list is the remaining set as sent by the
            // server.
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
        // The body matches the meta update except that it has no "id" or "action". Note that
        // comingSoon defaults to true here, so a new manuscript is flagged coming soon unless the
        // caller says otherwise.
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
        // This may return an empty string if neither the book nor the root of the response carries
        // a slug.
        val j = post("publish.php", body)
        // Le slug est lu dans le livre renvoyé, sinon à la racine de la réponse.
        j.obj("book").str("slug").ifBlank { j.str("slug") }
    }

    suspend fun settings(
        alias: String,
        bio: String,
        bgKey: String = "",
        instagram: String = "",
        x: String = "",
        letterboxd: String = "",
        otherLabel: String = "",
        otherUrl: String = "",
        shelves: Map<String, Boolean> = emptyMap(),
    ): User = withContext(Dispatchers.IO) {
        // Empty defaults are sent as empty strings, not left out, so each omitted field is still
        // transmitted.
        val body = JSONObject()
            .put("alias", alias)
            .put("bio", bio)
            .put("bg_key", bgKey)
            .put("instagram", instagram)
            .put("x", x)
            .put("letterboxd", letterboxd)
            .put("other_label", otherLabel)
            .put("other_url", otherUrl)
            .put("shelves", JSONObject(shelves))
        // The user is rebuilt from the "user" object of the response, not from the values that
        // were sent.
        User.from(post("settings.php", body).obj("user"))
    }

    suspend fun communiques(): List<Communique> = withContext(Dispatchers.IO) {
        get("communiques.php").arr("items").map { communique(it) }
    }

    suspend fun postCommunique(text: String): List<Communique> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("action", "create")
            .put("body", text)
        // The server answers with the full updated list, which replaces the one shown.
        post("communiques.php", body).arr("items").map { communique(it) }
    }

    suspend fun deleteCommunique(id: Int): List<Communique> = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("action", "delete")
            .put("id", id)
        // The full list is also returned after a deletion, so an id that no longer exists still
        // yields the current list.
        post("communiques.php", body).arr("items").map { communique(it) }
    }
}

/** Un manuscrit */
data class Book(
    val id: Int,
    val title: String,
    val slug: String,
    val synopsis: String,
    val language: String,
    val genre: String,
    val status: String,
) {
    companion object {
        /**
         * A missing field falls back to whatever the int or str helper gives for an absent key.
         */
        fun from(o: J): Book? = Book(
            id = o.int("id"), title = o.str("title"), slug = o.str("slug"),
            synopsis = o.str("synopsis"), language = o.str("language"),
            genre = o.str("genre"), status = o.str("status"),
        )
    }
}

/** Un chapitre d'un manuscrit */
data class Chapter(
    val id: Int,
    val number: Int,
    val title: String,
    val wordCount: Int,
    val progression: Int,
    val createdAt: String,
    val updatedAt: String,
) {
    companion object {
        fun from(o: J) = Chapter(
            id = o.int("id"), number = o.int("number"), title = o.str("title"),
            wordCount = o.int("word_count"), progression = o.int("progression"),
            createdAt = o.str("created_at"), updatedAt = o.str("updated_at"),
        )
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
     * A ByteArray property in a data class compares by reference, so equality is overridden to
     * compare the export's bytes by content along with the other fields.
     */
    override fun equals(other: Any?) =
        other is CbtExport &&
            bytes.contentEquals(other.bytes) &&
            password == other.password &&
            slug == other.slug &&
            title == other.title
    /**
     * The hash uses the content of the bytes so that two exports that are equal under equals also
     * get the same hash. It combines the fields with factor 31 in the same order as equals.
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

/** Un·e auteur·e lié·e et son œuvre source. */
data class SourceWork(
    val author: String,
    val title: String,
    /** Autres noms sous lesquels l'auteur·e peut apparaître. */
    val aliases: List<String> = emptyList(),
    val portraitUrl: String = "",
)
