package com.welrorel.app.data

/** Un ouvrage de l'atelier. */
data class AtelierBook(
    val slug: String,
    val title: String,
    val chapters: Int,
    val wordsPublished: Int,
    val wordsScheduled: Int,
    val wordsTotal: Int,
    val readerWords: Int,   // mots lus en liseuse
    val pageViews: Int = 0,   // affichages de chapitres
    val pageViews7d: Int = 0, // affichages des 7 derniers jours
    val cover: String?,     // URL de la couverture (peut être absente)
    val coverInk: String,   // teinte d'encre de la couverture
    val coverPaper: String, // teinte de papier de la couverture
    val status: String,
) {
    /**
     * Any status other than exactly "finished", including other casing, counts as not finished.
     */
    val finished: Boolean get() = status == "finished"
}
