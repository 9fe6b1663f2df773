package com.welrorel.app.data

/** État vivant du compte renvoyé par `me.php` à côté de l'utilisateur. */
data class MeExtras(
    /** Notifications non lues. */
    val unread: Int,
    /** Genres proposés par le site. */
    val genres: List<String>,
    /** Statuts de publication : clé → libellé. */
    val statuses: Map<String, String>,
    /** Avertissements de contenu : clé → libellé. */
    val warnings: Map<String, String>,
    /** Ouvrages du compte : slug → titre. */
    val written: List<Pair<String, String>> = emptyList(),
)

/** Genres du site, quand le serveur n'en envoie pas. */
fun allowedGenres(): List<String> = listOf(
    "Romance", "Fantasy", "Science-fiction", "Fantastique", "Thriller", "Policier", "Horreur",
    "Historique", "Aventure", "Contemporain", "Jeunesse", "Humour", "Poésie", "Essai",
)
