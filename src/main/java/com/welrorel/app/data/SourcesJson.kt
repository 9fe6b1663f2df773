package com.welrorel.app.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Sérialise les sources en JSON (qid/title/kind/year) : un qid absent
 * devient "", une année absente est omise. */
@Throws(JSONException::class)
internal fun List<SourceWork>.toSourcesJson(): String {
    val arr = JSONArray()
    for (s in this) {
        val o = JSONObject()
            .put("qid", s.qid ?: "")
            .put("title", s.title)
            .put("kind", s.kind)
        // A null year leaves the key absent rather than writing JSON null.
        s.year?.let { o.put("year", it) }
        arr.put(o)
    }
    // An empty list yields "[]"; the cover upload sends "" instead.
    return arr.toString()
}
