/*
 * Turns one reading-log record from the server into a LibraryEntry and rejects records without a
 * usable id. Its work comes from LibraryWork.from and is null when that work has a blank title.
 * Non-positive date parts become null, and the rating and media type stay null when they are
 * absent.
 */
package com.welrorel.app.data

/** Une lecture notée dans le carnet : l'œuvre, la date de lecture, l'avis. */
data class LibraryEntry(
    val id: Int,
    val work: LibraryWork?,
    val mediaType: String?,
    val readYear: Int?,
    val readMonth: Int?,
    val readDay: Int?,
    val isFavorite: Boolean,
    val rating: Float?,
    val review: String,
) {
    /**
     * Date parts are kept only when positive, so a record with year 2023, month 0 and day 0
     * becomes readYear 2023 with readMonth and readDay null. The screens then show the date as
     * "2023".
     */
    companion object {
        /** Null pour une entrée sans id valide. */
        fun from(j: J): LibraryEntry? {
            val id = j.int("id")
            // Any id below 1 rejects the whole record, whatever its other fields hold.
            if (id < 1) return null
            return LibraryEntry(
                id = id,
                work = LibraryWork.from(j.obj("work")),
                mediaType = j.strOrNull("media_type"),
                readYear = j.int("read_year").takeIf { it > 0 },
                readMonth = j.int("read_month").takeIf { it > 0 },
                readDay = j.int("read_day").takeIf { it > 0 },
                isFavorite = j.bool("is_favorite"),
                rating = j.floatOrNull("rating"),
                review = j.str("review"),
            )
        }
    }
}
