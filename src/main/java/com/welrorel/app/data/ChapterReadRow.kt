/*
 * Data row pairing a book and chapter index with its readers and finished counts.
 */
package com.welrorel.app.data

data class ChapterReadRow(
    val bookTitle: String,
    val title: String,
    val index: Int,
    val readers: Int,
    val finished: Int,
)
