/*
 * Models one book in a reader's library and builds it from a J object, giving null instead of an
 * item when the id or title is unusable.
 */
package com.welrorel.app.data

/**
 * Un livre de la bibliothèque d'un lecteur.
 */
data class ProfileLibraryItem(
    val id: Int,
    val title: String,
    val authors: String,
    val year: Int?,
    val coverUrl: String?,
    val welrorelSlug: String?,
    val rating: Float?,
    val isFavorite: Boolean,
    val readCount: Int,
) {
    companion object {
        fun from(j: J): ProfileLibraryItem? {
            val id = j.int("id")
            val title = j.str("title")
            // An id below 1 or a blank title yields null, so callers must skip such entries; an id
            // of 0, for example, is rejected.
            if (id < 1 || title.isBlank()) return null
            // A year of 0 or less becomes null, so only positive years are kept.
            return ProfileLibraryItem(
                id = id,
                title = title,
                authors = j.str("authors"),
                year = j.int("year").takeIf { it > 0 },
                coverUrl = j.strOrNull("cover_url").absUrl(),
                welrorelSlug = j.strOrNull("welrorel_slug"),
                rating = j.floatOrNull("rating"),
                isFavorite = j.bool("is_favorite"),
                readCount = j.int("read_count", 1),
            )
        }
    }
}
