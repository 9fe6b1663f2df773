/*
 * Pairs a day string with an integer count, without parsing or validation.
 */
package com.welrorel.app.data

data class ViewDay(val day: String, val count: Int)
