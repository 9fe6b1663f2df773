/*
 * Immutable row pairing a book with one indexed entry's readers and rate.
 */
package com.welrorel.app.data

data class RetentionRow(val bookId: Int, val bookTitle: String, val title: String, val index: Int, val readers: Int, val rate: Int)
