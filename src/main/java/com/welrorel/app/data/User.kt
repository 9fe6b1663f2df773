package com.welrorel.app.data

data class User(
    val id: Int,
    val pseudo: String,
    val email: String,
    val displayName: String,
    val alias: String?,
    val bio: String?,
    val avatar: String?,
    /** URL/chemin de la photo de bannière du profil ou null. */
    val banner: String?,
    val staff: Boolean,
    val ageOk: Boolean,
    /** Rôle du membre ("reader" par défaut). */
    val role: String,
    val bgKey: String,
    val instagram: String?,
    val x: String?,
    val letterboxd: String?,
    val otherLabel: String?,
    val otherUrl: String?,
    /** Réglages par shelf : true = affiché sur le profil public, false = privé.
     *  Par défaut tout est public (true). */
    val shelfFavoritesPublic: Boolean,
    val shelfLaterPublic: Boolean,
    val shelfWrittenPublic: Boolean,
    val shelfRecentPublic: Boolean,
    val shelfSeriesPublic: Boolean,
    val shelfSoonPublic: Boolean,
    val shelfLibraryPublic: Boolean
) {
    companion object {
        /**
         * Returns null when the input cannot give a valid member. Missing shelf flags default to
         * public (true).
         */
        fun from(j: J): User? {
            // Objet JSON vide / parse raté ou user invalide → null.
            if (j.raw == null) return null
            val id = j.int("id")
            val pseudo = j.str("pseudo")
            // Rejects a record with an id below 1 or a blank pseudo, so every User returned has id
            // ≥ 1 and a non-blank pseudo.
            if (id < 1 || pseudo.isBlank()) return null
            val social = j.obj("social")
            // Ancienne clé social{} : on extrait le pseudo d'une URL letterboxd, sinon on garde la valeur brute.
            val letterboxd = j.strOrNull("link_letterboxd") ?: social.strOrNull("letterboxd")
                ?.let { Regex("letterboxd\\.com/([^/?#]+)", RegexOption.IGNORE_CASE).find(it)?.groupValues?.getOrNull(1)?.trimEnd('/') ?: it }
            return User(
                id = id,
                pseudo = pseudo,
                email = j.str("email"),
                displayName = j.str("display_name").ifBlank { pseudo },
                alias = j.strOrNull("alias"),
                bio = j.strOrNull("bio"),
                avatar = j.strOrNull("avatar"),
                banner = j.strOrNull("banner"),
                staff = j.bool("staff"),
                ageOk = j.bool("age_ok"),
                role = j.str("role", "reader"),
                bgKey = j.str("bg_key"),
                instagram = j.strOrNull("link_instagram"),
                x = j.strOrNull("link_x"),
                letterboxd = letterboxd,
                otherLabel = j.strOrNull("link_other_label"),
                otherUrl = j.strOrNull("link_other_url"),
                shelfFavoritesPublic = j.bool("shelf_favorites_public", true),
                shelfLaterPublic   = j.bool("shelf_later_public",   true),
                shelfWrittenPublic = j.bool("shelf_written_public", true),
                shelfRecentPublic  = j.bool("shelf_recent_public",  true),
                shelfSeriesPublic  = j.bool("shelf_series_public",  true),
                shelfSoonPublic    = j.bool("shelf_soon_public",    true),
                shelfLibraryPublic = j.bool("shelf_library_public", true)
            )
        }
    }
}
