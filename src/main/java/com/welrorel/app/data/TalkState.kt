/*
 * Immutable snapshot grouping a chapter id with its comment tree, like count and two flags.
 */
package com.welrorel.app.data

data class TalkState(
    val chapterId: Int,
    val comments: List<TalkComment>,
    val chapterLikes: Int,
    val myChapterLike: Boolean,
    val canPin: Boolean,
)
