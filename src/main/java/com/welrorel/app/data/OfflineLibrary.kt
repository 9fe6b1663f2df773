/*
 * Keeps up to MAX downloaded books under root, one directory per slug holding pack.json and
 * sometimes cover.jpg. pack.json stores savedAt in epoch milliseconds beside the book's JSON.
 * Every expiry check measures KEEP_MS from savedAt. A pack with no readable savedAt counts as
 * expired. Construction, list and save purge expired packs, and get deletes an expired pack when
 * it is asked for.
 */
package com.welrorel.app.data

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import org.json.JSONObject

/** Livres téléchargés pour un accès hors ligne (3 max, 30 jours). */
class OfflineLibrary(private val root: File) {

    init {
        root.mkdirs()
        purge()
    }

    fun list(): List<Book> {
        purge()
        return slugs().mapNotNull { get(it)?.book }
    }

    fun has(slug: String): Boolean =
        bookDir(slug) != null && packFile(slug).isFile && !expired(slug)

    /**
     * A missing, corrupt or timestampless pack is expired and deleted here. An invalid slug also
     * ends in null, because packFile's exception is caught inside savedAt.
     */
    fun get(slug: String): BookDetail? {
        if (expired(slug)) {
            remove(slug)
            return null
        }
        val raw = runCatching { packFile(slug).readText() }.getOrNull() ?: return null
        return runCatching {
            // The "return null" exits get itself when the "book" object or the parsed Book is
            // missing.
            val o = JSONObject(raw).optJSONObject("book") ?: return null
            val j = J(o)
            val book = Book.from(j) ?: return null
            BookDetail(
                book = book,
                chapters = j.arr("chapters").map { Chapter.from(it) },
                previewCh = j.int("preview_ch", 1),
                seriesVolumes = j.arr("series_volumes").map {
                    SeriesVolume(it.str("slug"), it.str("title"), it.int("volume"))
                },
            )
        }.getOrNull()
    }

    fun savedUntil(slug: String): String? =
        savedAt(slug)?.let {
            SimpleDateFormat("d MMMM yyyy", Locale.FRENCH).format(Date(it + KEEP_MS))
        }

    /**
     * Rounds up, so 36 hours left gives 2 days and 0.2 days gives 1. A past expiry is clamped to
     * 0.
     */
    fun daysLeft(slug: String): Int? {
        val at = savedAt(slug) ?: return null
        val endAt = at + KEEP_MS
        val diffMs = endAt - System.currentTimeMillis()
        val days = ceil(diffMs / 86_400_000.0).toInt()
        return days.coerceAtLeast(0)
    }

    fun expireHint(slug: String): String? {
        val d = daysLeft(slug) ?: return null
        return when {
            d <= 0 -> "Expire aujourd’hui"
            d == 1 -> "Plus qu’un jour"
            d <= 7 -> "Plus que $d jours"
            else -> "Encore $d jours"
        }
    }

    fun expireSoon(slug: String): Boolean =
        (daysLeft(slug) ?: 99) <= 7

    fun save(bookObj: JSONObject): Book {
        // Purging first frees the slots held by expired packs before the MAX check.
        purge()
        val slug = bookObj.optString("slug").trim()
        if (slug.isBlank()) throw ApiException(500, "livre introuvable")
        // Re-saving a slug that is already stored is allowed even when all MAX slots are used.
        if (!has(slug) && slugs().size >= MAX) {
            throw OfflineFullException()
        }
        val dir = bookDir(slug) ?: throw ApiException(500, "livre introuvable")
        dir.mkdirs()
        val rawCover = bookObj.optString("cover_image")
            .ifBlank { bookObj.optString("cover_path") }
        // The cover is downloaded only when the resolved URL starts with "http". On success, the
        // caller's JSONObject is changed to point at the local file. Any download failure is
        // swallowed and the original value is kept.
        absUrl(rawCover)?.takeIf { it.startsWith("http") }?.let { url ->
            runCatching {
                val dest = File(dir, "cover.jpg")
                URL(url).openStream().use { input ->
                    FileOutputStream(dest).use { input.copyTo(it) }
                }
                bookObj.put("cover_image", dest.absolutePath)
            }
        }
        val packObj = JSONObject()
            .put("savedAt", System.currentTimeMillis())
            .put("book", bookObj)
        // Overwrites any earlier pack and resets savedAt, which restarts the 30-day window.
        packFile(slug).writeText(packObj.toString())
        return Book.from(J(bookObj)) ?: throw ApiException(500, "livre introuvable")
    }

    fun remove(slug: String) {
        bookDir(slug)?.deleteRecursively()
    }

    fun purge() {
        slugs().forEach { if (expired(it)) remove(it) }
    }

    /**
     * Only directories containing pack.json count toward MAX.
     */
    private fun slugs(): List<String> =
        root.listFiles()
            ?.filter { it.isDirectory && File(it, "pack.json").isFile }
            ?.map { it.name }
            ?.sorted()
            .orEmpty()

    /**
     * Throws IllegalArgumentException for a slug that bookDir rejects.
     */
    private fun packFile(slug: String) = File(requireNotNull(bookDir(slug)), "pack.json")

    private fun bookDir(slug: String): File? {
        if (slug.isEmpty()) return null
        val dir = File(root, slug)
        val base = root.canonicalFile
        // Accepts only a direct child of root after canonicalisation. "a/b" or "../x" gives null.
        return dir.takeIf { it.canonicalFile.parentFile == base }
    }

    private fun savedAt(slug: String): Long? =
        runCatching {
            JSONObject(packFile(slug).readText()).optLong("savedAt", 0L)
        }.getOrNull()?.takeIf { it > 0 }

    private fun expired(slug: String): Boolean {
        val at = savedAt(slug) ?: return true
        return System.currentTimeMillis() - at > KEEP_MS
    }

    companion object {
        const val MAX = 3
        /**
         * 30 days, which is 2,592,000,000 ms.
         */
        const val KEEP_MS = 30L * 24 * 60 * 60 * 1000
    }
}
