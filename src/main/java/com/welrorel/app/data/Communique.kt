/*
 * Holds one communique; likes defaults to 0 and myLike to false when not given.
 */
package com.welrorel.app.data

data class Communique(
    val id: Int,
    val body: String,
    val createdAt: String,
    val likes: Int = 0,
    val myLike: Boolean = false,
)
