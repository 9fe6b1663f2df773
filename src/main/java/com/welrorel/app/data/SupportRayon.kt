package com.welrorel.app.data

/** Rayon d'un auteur, avec ses indicateurs de mise en avant. */
data class SupportRayon(
    val slug: String, val title: String, val author: String,
    val featured: Boolean, val staffPick: Boolean, val promoOk: Boolean,
) {
    companion object {
        /**
         * The JSON keys are snake_case (staff_pick, promo_ok) and map onto the camelCase
         * properties, so renaming either side breaks the mapping.
         */
        fun from(j: J) = SupportRayon(
            slug = j.str("slug"), title = j.str("title"), author = j.str("author"),
            featured = j.bool("featured"),
            staffPick = j.bool("staff_pick"),
            promoOk = j.bool("promo_ok"),
        )
    }
}
