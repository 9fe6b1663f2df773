/*
 * Immutable page of reviews with a nullable nextCursor and mine, which defaults to null.
 */
package com.welrorel.app.data

data class ReviewsPage(val items: List<BookReview>, val nextCursor: Int?, val mine: BookReview? = null)
