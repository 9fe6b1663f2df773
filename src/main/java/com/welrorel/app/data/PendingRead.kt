package com.welrorel.app.data

/** Une lecture en attente. */
data class PendingRead(
    val slug: String,
    val ch: Int,
    val scroll: Float,
    val para: Int,
    val chapterId: Int?,
    val words: Int,
    val full: Boolean,
    val at: Long,
)
