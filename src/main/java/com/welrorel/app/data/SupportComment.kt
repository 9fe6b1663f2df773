/*
 * Holds one flagged comment together with its book's title and slug, filled from a J record whose
 * keys are snake case, such as author_pseudo.
 */
package com.welrorel.app.data

/** Un commentaire signalé, avec le livre qui le porte. */
data class SupportComment(
    val target: String, val count: Int, val reasons: List<String>, val missing: Boolean,
    val body: String, val author: String, val authorPseudo: String,
    val bookTitle: String, val bookSlug: String,
) {
    companion object {
        /**
         * Count passes 1 as its fallback; every text field, body included, uses str rather than
         * strOrNull.
         */
        fun from(j: J) = SupportComment(
            target = j.str("target"), count = j.int("count", 1), reasons = j.strList("reasons"),
            missing = j.bool("missing"), body = j.str("body"), author = j.str("author"),
            authorPseudo = j.str("author_pseudo"), bookTitle = j.str("book_title"),
            bookSlug = j.str("book_slug"),
        )
    }
}
