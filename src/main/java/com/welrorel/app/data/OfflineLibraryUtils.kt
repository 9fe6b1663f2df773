/*
 * Converts the queue of unsent reading-progress entries to and from JSON text. Java callers see
 * these functions as static methods of OfflineLibraryKt.
 */
@file:JvmName("OfflineLibraryKt")

package com.welrorel.app.data

import org.json.JSONArray
import org.json.JSONObject

fun parsePendingReads(raw: String): MutableList<PendingRead> {
    // Blank text, or any parse error, yields an empty queue and drops every entry. Non-object
    // elements are skipped.
    if (raw.isBlank()) return mutableListOf()
    return try {
        val arr = JSONArray(raw)
        val queue = mutableListOf<PendingRead>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            queue.add(
                PendingRead(
                    slug = o.optString("slug"),
                    ch = o.optInt("ch"),
                    scroll = o.optDouble("scroll", 0.0).toFloat(),
                    para = o.optInt("para"),
                    chapterId = o.optInt("chapter_id").takeIf { it > 0 },
                    words = o.optInt("words"),
                    full = o.optInt("full") == 1,
                    at = o.optLong("at").takeIf { it > 0 } ?: System.currentTimeMillis(),
                )
            )
        }
        queue
    } catch (e: Exception) {
        mutableListOf()
    }
}

/**
 * Mirrors parsePendingReads: a null chapterId is written as 0 and full as 1 or 0, and both read
 * back to the same values.
 */
fun PendingRead.toJson(): JSONObject = JSONObject()
    .put("slug", slug)
    .put("ch", ch)
    .put("scroll", scroll)
    .put("para", para)
    .put("chapter_id", chapterId ?: 0)
    .put("words", words)
    .put("full", if (full) 1 else 0)
    .put("at", at)
