/*
 * Book holds one work as read from the API, built only through from(), which reads snake_case keys
 * from a J record and falls back to defaults for missing values. Derived properties answer
 * questions the raw fields split across two sources: whether the work is adult, and its cover URL.
 */
package com.welrorel.app.data

/**
 * an oeuvre.
 * genre/genre2 de l'api sont un fallback : l'app n'utilise que la liste complete.
 */
data class Book(
    val slug: String, val title: String,
    val authorName: String, val authorId: Int, val authorPseudo: String?,
    val genres: List<String>,
    val synopsis: String,
    val cover: String?,
    val coverInk: String, val coverPaper: String,
    val chapterCount: Int, val wordCount: Int, val readMinutes: Int,
    val status: String, val statusLabel: String,
    val warnings: List<Warning>,
    val warningKeys: List<String>,
    val tags: List<String>,
    val seriesTitle: String?, val seriesSlug: String?, val volume: Int?,
    val isFanfic: Boolean, val fandom: String?,
    val featured: Boolean, val staffPick: Boolean, val isPublic: Boolean,
    // "bientot disponible" : oeuvre annoncee sans contenu encore
    val comingSoon: Boolean = false,
    val promoOk: Boolean = false,
    // clause de consentement fandom — juste un flag
    val fanficDisclaimer: Boolean = false,
    val sources: List<SourceWork> = emptyList(),
) {
    companion object {
        /**
         * Converts one J record into a Book, or returns null when it cannot be identified.
         */
        fun from(j: J): Book? {
            // A blank slug aborts parsing before any other field is read, so callers must handle
            // null.
            val slug = j.str("slug").ifBlank { return null }
            // genres : tableau complet si present, sinon repli sur le legacy genre/genre2
            val genres = j.strList("genres").ifEmpty {
                // Used only when the full list is empty; listOfNotNull drops absent legacy keys,
                // e.g. genre "fantasy" with no genre2 gives ["fantasy"].
                listOfNotNull(j.strOrNull("genre"), j.strOrNull("genre2"))
            }
            // cover_image wins over cover_path when both are present, and a volume of zero or less
            // becomes null, so a missing volume and volume 0 look the same.
            return Book(
                slug = slug,
                title = j.str("title"),
                authorName = j.str("author_name"),
                authorId = j.int("author_id"),
                authorPseudo = j.strOrNull("author_pseudo"),
                genres = genres,
                synopsis = j.str("synopsis"),
                cover = j.strOrNull("cover_image") ?: j.strOrNull("cover_path"),
                coverInk = j.str("cover_ink", "#d4a07a"),
                coverPaper = j.str("cover_paper", "#1a1714"),
                chapterCount = j.int("chapter_count"),
                wordCount = j.int("word_count"),
                readMinutes = j.int("read_minutes"),
                status = j.str("status", "ongoing"),
                statusLabel = j.str("status_label", "En cours"),
                warnings = Warning.list(j),
                warningKeys = j.strList("warning_keys"),
                tags = j.strList("tags"),
                seriesTitle = j.strOrNull("series_title"),
                seriesSlug = j.strOrNull("series_slug"),
                volume = j.int("volume").takeIf { it > 0 },
                isFanfic = j.bool("is_fanfic"),
                fandom = j.strOrNull("fandom"),
                featured = j.bool("featured"),
                staffPick = j.bool("staff_pick"),
                isPublic = j.bool("is_public", true),
                comingSoon = j.bool("coming_soon", true),
                promoOk = j.bool("promo_ok"),
                fanficDisclaimer = j.bool("fanfic_disclaimer"),
                // on ne filtre QUE les sources sans titre (illisibles).
                sources = j.arr("sources").map { SourceWork.from(it) }
                    .filter { it.title.isNotBlank() },
            )
        }
    }

    /**
     * Adult status is checked in both the plain key list and the parsed Warning objects, so a flag
     * in either one is enough.
     */
    val isAdult: Boolean get() = warningKeys.contains("adult") || warnings.any { it.key == "adult" }
    /**
     * Passes the stored cover, which may be null, to absUrl on every call without caching.
     */
    fun coverUrl(): String? = absUrl(cover)
}
