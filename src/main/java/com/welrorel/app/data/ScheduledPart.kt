/*
 * Immutable part record whose publishAt is kept as a plain String, not parsed.
 */
package com.welrorel.app.data

data class ScheduledPart(val id: Int, val slug: String, val bookTitle: String, val title: String, val publishAt: String)
