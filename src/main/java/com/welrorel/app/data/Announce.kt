/*
 * Holds one announcement, with its creation time kept as an unparsed string.
 */
package com.welrorel.app.data

data class Announce(
    val id: Int,
    val title: String,
    val body: String,
    val createdAt: String,
)
