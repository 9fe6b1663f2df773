package com.welrorel.app.data

/**
 * Carte AUTEUR en tête de fiche livre.
 *
 * [avatar] = URL d'avatar brute ; [bookSlug]/[bookTitle] = lien vers « son livre » quand il existe.
 */
data class AuthorCard(
    val pseudo: String,
    val displayName: String,
    val avatar: String?,
    val bookSlug: String?,
    val bookTitle: String?,
)
