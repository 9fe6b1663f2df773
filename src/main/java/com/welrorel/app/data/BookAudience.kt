package com.welrorel.app.data

/**
 * Audience d'un livre : vues totales (`pageViews`), vues sur 7 jours
 * (`pageViews7d`) et lectures par chapitre (`chapters`).
 */
data class BookAudience(
    val pageViews: Int,
    val pageViews7d: Int,
    val chapters: List<ChapterReadRow>,
)
