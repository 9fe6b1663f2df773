package com.welrorel.app.data

import org.json.JSONObject

internal suspend fun WelrorelApi.saveChapter(
    slug: String,
    title: String,
    body: String,
    section: String,
    mode: String,
    chapterId: Int?,
    publishAt: String?,
): Pair<Book, List<Chapter>> {
    val o =
        JSONObject()
            .put("id", slug)
            .put("action", "chapter")
            .put("title", title)
            .put("body", body)
            .put("section", section)
            .put("mode", mode)
    // Zero or negative ids are left out, so the request carries no chapter_id.
    if (chapterId != null && chapterId > 0) o.put("chapter_id", chapterId)
    // A blank publishAt is left out rather than sent empty.
    if (!publishAt.isNullOrBlank()) o.put("publish_at", publishAt)

    val r = post("manuscript.php", o)
    val book = Book.from(r.obj("book")) ?: throw ApiException(500, "enregistrement impossible")
    // Every chapter entry is kept; unlike Book.from, Chapter.from is not filtered for null.
    val chapters = r.arr("chapters").map { Chapter.from(it) }
    return book to chapters
}
