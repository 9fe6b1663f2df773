package com.welrorel.app.data

/** Tableau de bord auteur. */
data class AtelierData(
    val pulse: AtelierPulse,
    val books: List<AtelierBook>,
    val scheduled: List<ScheduledPart>,
    /** Volume total de mots écrits. */
    val wordsWritten: Int,
    /** Mots total lus. */
    val wordsRead: Int,
    /** Mots total lus par les autres. */
    val wordsByOthers: Int,
    /** Vues par jour. */
    val views: List<ViewDay> = emptyList(),
    /** 📈 Rétention des lecteurs. */
    val retention: List<RetentionRow> = emptyList(),
    /** 📊 Lecteurs par chapitre. */
    val chapterReads: List<ChapterReadRow> = emptyList(),
)
