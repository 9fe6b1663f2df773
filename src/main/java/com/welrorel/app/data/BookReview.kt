package com.welrorel.app.data

/** Une critique de lecteur. `book` peut être null. */
data class BookReview(
    val id: Int,
    val body: String,
    val edited: Boolean,
    val createdAt: String,
    val updatedAt: String,
    val pseudo: String,
    val displayName: String,
    val avatar: String?,
    val staff: Boolean,
    val book: BookReviewBook?,
    /** true si la critique appartient à l'utilisateur connecté. */
    val mine: Boolean,
) {
    companion object {
        /** Parse tolérant : null si id < 1 ou body vide. Un `display_name`
         *  vide retombe sur `pseudo`. */
        fun from(j: J): BookReview? {
            // Ids below 1 are rejected outright, so every BookReview built here has a positive id.
            val id = j.int("id"); if (id < 1) return null
            // A blank body drops the whole review rather than keeping an empty one.
            val body = j.str("body"); if (body.isBlank()) return null
            // A blank display_name falls back to pseudo, so the UI always has a name to show when
            // pseudo is set.
            return BookReview(
                id = id, body = body,
                edited = j.bool("edited"),
                createdAt = j.str("created_at"), updatedAt = j.str("updated_at"),
                pseudo = j.str("pseudo"),
                displayName = j.str("display_name").ifBlank { j.str("pseudo") },
                avatar = absUrl(j.strOrNull("avatar")), staff = j.bool("staff"),
                book = BookReviewBook.from(j.obj("book")),
                mine = j.bool("mine"),
            )
        }
    }
}
