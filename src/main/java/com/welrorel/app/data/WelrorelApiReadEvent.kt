package com.welrorel.app.data

import org.json.JSONObject

internal suspend fun WelrorelApi.readEvent(
    slug: String,
    ch: Int,
    words: Int,
    full: Boolean,
    chapterId: Int?,
): J {
    val o =
        JSONObject()
            .put("id", slug)
            .put("ch", ch)
            .put("words", words)
            .put("full", if (full) 1 else 0)
    // chapter_id is left out when null; full is sent as 1 or 0.
    if (chapterId != null) o.put("chapter_id", chapterId)
    return post("read.php", o)
}
