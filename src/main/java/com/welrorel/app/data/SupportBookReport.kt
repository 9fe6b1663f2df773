/*
 * Holds one book flagged for re-review, built only through from(), which reads each field from a J
 * record by key.
 */
package com.welrorel.app.data

/** Un livre signalé pour réexamen. */
data class SupportBookReport(
    val target: String, val count: Int, val reasons: List<String>, val missing: Boolean,
    val slug: String, val title: String, val author: String, val cover: String?,
) {
    companion object {
        /**
         * Only cover is read as nullable; every other text field uses str, and count passes 1 as
         * its fallback.
         */
        fun from(j: J) = SupportBookReport(
            target = j.str("target"), count = j.int("count", 1), reasons = j.strList("reasons"),
            missing = j.bool("missing"), slug = j.str("slug"), title = j.str("title"),
            author = j.str("author"), cover = j.strOrNull("cover"),
        )
    }
}
