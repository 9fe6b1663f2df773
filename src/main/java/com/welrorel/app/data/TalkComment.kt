package com.welrorel.app.data

/**
 * Commentaire avec ses réponses.
 */
data class TalkComment(
    val id: Int,
    val body: String,
    val createdAt: String,
    val score: Int,
    val likes: Int,          // ♡ d'appréciation
    val myVote: Int,
    val myLike: Boolean,
    val isAuthor: Boolean,
    val pinned: Boolean,
    val authorName: String,
    val authorPseudo: String,
    val replies: List<TalkComment> = emptyList(),
)
