package com.welrorel.app.data

import org.json.JSONObject

internal suspend fun WelrorelApi.settings(
    alias: String,
    bio: String,
    bgKey: String,
    instagram: String,
    x: String,
    letterboxd: String,
    otherLabel: String,
    otherUrl: String,
    shelves: Map<String, Boolean>,
): User {
    val o =
        JSONObject()
            .put("alias", alias)
            .put("bio", bio)
            .put("bg_key", bgKey)
            .put("link_instagram", instagram)
            .put("link_x", x)
            .put("link_letterboxd", letterboxd)
            .put("link_other_label", otherLabel)
            .put("link_other_url", otherUrl)
    // Each shelf flag is added under its own key as 1 or 0; a key matching a field above would
    // overwrite it.
    for ((k, v) in shelves) o.put(k, if (v) 1 else 0)
    return User.from(post("settings.php", o).obj("user")) ?: throw ApiException(500, "enregistrement impossible")
}
