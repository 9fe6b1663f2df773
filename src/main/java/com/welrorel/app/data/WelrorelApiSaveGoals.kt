package com.welrorel.app.data

import org.json.JSONObject

internal suspend fun WelrorelApi.saveGoals(values: Map<String, Int>): Goals {
    val o = JSONObject()
    // Keys go out as given; an empty map posts an empty object.
    for ((k, v) in values) o.put(k, v)
    return parseGoals(post("goals.php", o))
}
