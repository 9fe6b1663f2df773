/*
 * Holds the book summary attached to a review; from builds it from JSON and is what lets
 * BookReview.from leave book null when the nested object is unusable.
 */
package com.welrorel.app.data

data class BookReviewBook(val id: Int, val slug: String, val title: String, val authorName: String, val coverImage: String?) {
    /**
     * The cover path is resolved through absUrl on each call rather than stored resolved.
     */
    fun coverUrl(): String? = absUrl(coverImage)
    companion object {
        /** Parse tolérant : null si absent ou slug vide. */
        fun from(j: J): BookReviewBook? {
            if (j.raw == null) return null
            val slug = j.str("slug"); if (slug.isBlank()) return null
            return BookReviewBook(
                id = j.int("id"), slug = slug,
                title = j.str("title"), authorName = j.str("author_name"),
                coverImage = j.strOrNull("cover_image"),
            )
        }
    }
}
