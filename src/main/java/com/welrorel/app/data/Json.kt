/*
 * Wraps org.json objects and arrays in tolerant J readers.
 */
package com.welrorel.app.data

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.toJ() = J(this)
/**
 * Non-object entries are dropped, so indexes can shift.
 */
fun JSONArray.toJList(): List<J> =
    (0 until length()).mapNotNull { (opt(it) as? JSONObject)?.let(::J) }
