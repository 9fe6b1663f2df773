/*
 * Names a featured rayon by slug, title, author and at; from reads each one under the same key.
 */
package com.welrorel.app.data

/** Rayon promu en vedette. */
data class SupportPromo(val slug: String, val title: String, val author: String, val at: String = "") {
    companion object {
        fun from(j: J) = SupportPromo(
            slug = j.str("slug"), title = j.str("title"), author = j.str("author"),
            at = j.str("at"),
        )
    }
}
