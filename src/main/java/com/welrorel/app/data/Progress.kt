package com.welrorel.app.data

/** Position de lecture sauvegardée. */
data class Progress(
    val slug: String,
    val ch: Int,
    val scroll: Float,
    val para: Int,
    val at: Long = 0L,
)
