package com.welrorel.app.data

import org.json.JSONObject

internal suspend fun WelrorelApi.libraryUpdate(
    entryId: Int,
    today: Boolean,
    favorite: Boolean,
    mediaType: String?,
    year: Int?,
    month: Int?,
    day: Int?,
    rating: Float?,
    review: String?,
): LibraryEntry {
    val payload =
        JSONObject()
            .put("action", "update")
            .put("id", entryId)
            .put("today", if (today) 1 else 0)
            .put("is_favorite", if (favorite) 1 else 0)
    // Unlike libraryAdd, empty values are sent as explicit JSON null so the stored value is
    // cleared rather than kept.
    if (!mediaType.isNullOrBlank()) payload.put("media_type", mediaType) else payload.put("media_type", JSONObject.NULL)
    // Date parts count only when today is false.
    if (!today) {
        year?.let { payload.put("read_year", it) }
        month?.let { payload.put("read_month", it) }
        day?.let { payload.put("read_day", it) }
    }
    // A null rating is sent as JSON null, clearing any earlier rating.
    if (rating != null) payload.put("rating", rating.toDouble()) else payload.put("rating", JSONObject.NULL)
    // A null review goes as an empty string, so the review is always overwritten.
    payload.put("review", review ?: "")
    val data = post("library.php", payload)
    return LibraryEntry.from(data.obj("entry")) ?: throw ApiException(500, "enregistrement impossible")
}
