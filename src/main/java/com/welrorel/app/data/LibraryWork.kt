/*
 * Describes a work in the reading log both ways. The work is read from a server record and written
 * back as JSON with the same snake_case keys. A work found by search has no id and is identified
 * by source and sourceId. A work the server already knows has a positive id.
 */
package com.welrorel.app.data

import org.json.JSONObject

/** Une œuvre du carnet de lecture : trouvée par la recherche, ou déjà connue du serveur (id). */
data class LibraryWork(
    val id: Int?,
    val title: String,
    val authors: String,
    val year: Int?,
    val coverUrl: String?,
    val mediaType: String,
    val source: String,
    val sourceId: String,
    val welrorelSlug: String?,
) {
    /**
     * Optional fields are written as JSONObject.NULL rather than a Kotlin null, because org.json
     * drops a key put with null. Each key therefore stays present with a JSON null. cover_url
     * carries the absolute address that from produced, not the raw path the server sent.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id ?: JSONObject.NULL)
        .put("title", title)
        .put("authors", authors)
        .put("year", year ?: JSONObject.NULL)
        .put("cover_url", coverUrl ?: JSONObject.NULL)
        .put("media_type", mediaType)
        .put("source", source)
        .put("source_id", sourceId)
        .put("welrorel_slug", welrorelSlug ?: JSONObject.NULL)

    companion object {
        /** Null pour une œuvre sans titre. */
        fun from(j: J): LibraryWork? {
            val title = j.str("title")
            if (title.isBlank()) return null
            return LibraryWork(
                id = j.int("id").takeIf { it > 0 },
                title = title,
                authors = j.str("authors"),
                year = j.int("year").takeIf { it > 0 },
                coverUrl = j.strOrNull("cover_url").absUrl(),
                mediaType = j.str("media_type", "book"),
                source = j.str("source"),
                sourceId = j.str("source_id"),
                welrorelSlug = j.strOrNull("welrorel_slug"),
            )
        }
    }
}
