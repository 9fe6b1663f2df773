package com.welrorel.app.data

/** Résultats unifiés d'une recherche : textes + auteurs correspondants. */
data class SearchResult(val books: List<Book>, val people: List<AuthorCard>)
