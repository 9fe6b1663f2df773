package com.welrorel.app.data

/** Détail livre : livre + sommaire + saga. */
data class BookDetail(
    val book: Book,
    val chapters: List<Chapter>,
    val previewCh: Int,
    val seriesVolumes: List<SeriesVolume>,
    /** Audience du livre ; null quand elle n'est pas fournie. */
    val audience: BookAudience? = null,
)
