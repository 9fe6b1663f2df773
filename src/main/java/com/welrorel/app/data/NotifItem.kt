/*
 * Holds one notification record as plain immutable fields.
 */
package com.welrorel.app.data

data class NotifItem(
    val id: Int,
    val kind: String,
    val body: String,
    val link: String,
    val read: Boolean,
    val createdAt: String,
)
