package com.welrorel.app.data

/** Une œuvre liée à un livre, identifiée par son QID.
 *  `custom` = œuvre libre (titre seul), sans QID. */
data class SourceWork(
    val qid: String?,
    val title: String,
    val year: Int?,
    val kind: String,
    val kindLabel: String,
    val description: String? = null,
    val relation: String? = null,
    val custom: Boolean = false,
    val related: List<SourceWork> = emptyList(),
) {
    /** Clé stable et unique, même sans QID. */
    val key: String get() = qid?.takeIf { it.isNotBlank() } ?: "c:${title.lowercase()}"

    /** Ligne « Titre · 1984 · Film » pour les puces. */
    fun line(): String = listOfNotNull(year?.toString(), kindLabel.takeIf { it.isNotBlank() })
        .joinToString(" · ").let { if (it.isBlank()) title else "$title · $it" }

    /**
     * kinds keeps the display order; custom() looks up labels through toMap() and falls back to
     * the raw kind when unknown, e.g. "roman" stays "roman".
     */
    companion object {
        /** Types acceptés et leur libellé. */
        val kinds = listOf(
            "film" to "Film", "serie" to "Série", "livre" to "Livre", "piece" to "Théâtre",
            "jeu" to "Jeu", "manga" to "Manga", "anime" to "Anime", "autre" to "Autre",
        )

        /** Œuvre libre (titre seul). */
        fun custom(title: String, year: Int? = null, kind: String = "autre") = SourceWork(
            null, title, year, kind, kinds.toMap()[kind] ?: kind, custom = true,
        )

        /**
         * Builds a work from a JSON node; entries in related are parsed recursively and kept only
         * if they have a QID or a non-blank title, so empty placeholders drop out.
         */
        fun from(j: J): SourceWork {
            // Read once and reused: it fills kind and is the fallback label when kind_label is
            // blank.
            val kind = j.str("kind", "autre")
            // A blank or absent QID forces custom to true even if the payload says false, which
            // keeps key falling back to the lowercased title.
            return SourceWork(
                qid = j.strOrNull("qid"),
                title = j.str("title"),
                year = j.int("year").takeIf { it >= 1000 },  // 0 = pas d'année connue
                kind = kind,
                kindLabel = j.str("kind_label").ifBlank { kind },
                description = j.strOrNull("description"),
                relation = j.strOrNull("relation"),
                custom = j.bool("custom") || j.strOrNull("qid").isNullOrBlank(),
                related = j.arr("related").map { from(it) }
                    .filter { !it.qid.isNullOrBlank() || it.title.isNotBlank() },
            )
        }
    }
}
