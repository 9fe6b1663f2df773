/*
 * Models one chapter built from a J; live is true only when it is neither a draft nor scheduled,
 * that is when publishAt is null or blank.
 */
package com.welrorel.app.data

/**
 * live is declared in the body, so the data class equals and copy ignore it.
 */
data class Chapter(
    val id: Int?,
    val position: Int,
    val title: String,
    val body: String,
    val wordCount: Int,
    val readMinutes: Int,
    val sectionKey: String,
    val sectionLabel: String,
    val isDraft: Boolean,
    val publishAt: String?,
    val excerpted: Boolean,
) {
    // en ligne = ni brouillon ni publication programmée
    val live: Boolean
        get() = !isDraft && publishAt.isNullOrBlank()

    companion object {
        // takeIf turns any id of zero or less into null, e.g. 0 gives null and 7 stays 7.
        fun from(j: J): Chapter = Chapter(
            id = j.int("id").takeIf { it > 0 },
            position = j.int("position"),
            title = j.str("title"),
            body = j.str("body"),
            wordCount = j.int("word_count"),
            readMinutes = j.int("read_minutes", 1),
            sectionKey = j.str("section_key", "chapter"),
            sectionLabel = j.str("section_label", "Chapitre"),
            isDraft = j.bool("is_draft"),
            publishAt = j.strOrNull("publish_at"),
            excerpted = j.bool("excerpted"),
        )
    }
}
