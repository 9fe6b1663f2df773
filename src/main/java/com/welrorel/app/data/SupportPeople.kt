/*
 * Holds signup counts for total, today, week and month, read by from, plus the recent signups,
 * each built through SupportSignup.from.
 */
package com.welrorel.app.data

/** Évolution des inscriptions. */
data class SupportPeople(
    val total: Int, val today: Int, val week: Int, val month: Int,
    val recent: List<SupportSignup>,
) {
    companion object {
        fun from(j: J) = SupportPeople(
            total = j.int("total"), today = j.int("today"),
            week = j.int("week"), month = j.int("month"),
            recent = j.arr("recent").map { SupportSignup.from(it) },
        )
    }
}
