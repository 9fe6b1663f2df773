package com.welrorel.app.data

/** Une série : ses volumes et son auteur. */
data class SeriesPage(val slug: String, val title: String, val authorName: String, val authorPseudo: String, val books: List<Book>)
