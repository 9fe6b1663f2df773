package com.welrorel.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Envoie une action au support et renvoie l'état du bureau de support. */
internal suspend fun WelrorelApi.supportAct(action: String, kind: String,
    target: String, on: Boolean?, id: Int?,
    pseudo: String?, androidNote: String?, writerNote: String?): SupportDesk = withContext(Dispatchers.IO) {
    val q = JSONObject().put("action", action)
    if (kind.isNotBlank()) q.put("kind", kind)
    if (target.isNotBlank()) q.put("target", target)
    // The boolean travels as 1 or 0, and a null flag omits the key.
    if (on != null) q.put("on", if (on) 1 else 0)
    if (id != null) q.put("id", id)
    if (!pseudo.isNullOrBlank()) q.put("pseudo", pseudo)
    // Notes are sent whenever non-null, even if empty, while a blank pseudo, kind or target is
    // left out entirely.
    if (androidNote != null) q.put("android_note", androidNote)
    if (writerNote != null) q.put("writer_note", writerNote)
    SupportDesk.from(post("support.php", q))
}
