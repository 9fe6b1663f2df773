package com.welrorel.app.data

import org.json.JSONObject

internal suspend fun WelrorelApi.libraryAdd(
    work: LibraryWork,
    today: Boolean,
    favorite: Boolean,
    mediaType: String?,
    year: Int?,
    month: Int?,
    day: Int?,
    rating: Float?,
    review: String?,
): LibraryEntry {
    // Booleans go as 1 or 0, not JSON true/false.
    val payload =
        JSONObject()
            .put("action", "add")
            .put("work", work.toJson())
            .put("today", if (today) 1 else 0)
            .put("is_favorite", if (favorite) 1 else 0)
    if (!mediaType.isNullOrBlank()) payload.put("media_type", mediaType)
    // Only a positive id is sent; otherwise the server gets only the work object.
    work.id?.takeIf { it > 0 }?.let { payload.put("work_id", it) }
    // With today set, any given date parts are ignored.
    if (!today) {
        year?.let { payload.put("read_year", it) }
        month?.let { payload.put("read_month", it) }
        day?.let { payload.put("read_day", it) }
    }
    if (rating != null) payload.put("rating", rating.toDouble())
    if (!review.isNullOrBlank()) payload.put("review", review)
    val data = post("library.php", payload)
    // A reply without a readable entry becomes an ApiException with status 500.
    return LibraryEntry.from(data.obj("entry")) ?: throw ApiException(500, "enregistrement impossible")
}
