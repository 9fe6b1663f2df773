/*
 * Groups an optional featured book, named shelves of books, author cards and genres.
 */
package com.welrorel.app.data

data class HomeData(val featured: Book?, val shelves: Map<String, List<Book>>, val authors: List<AuthorCard>, val genres: List<String>)
