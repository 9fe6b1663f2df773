/*
 * Converts one feedback entry into a SupportFeedback, using the raw field as a fallback whenever
 * the label-style field is blank.
 */
package com.welrorel.app.data

data class SupportFeedback(
    val id: Int,
    val kindLabel: String,
    val body: String,
    val whenAt: String,
    val pseudo: String,
    val displayName: String,
) {
    companion object {
        fun from(j: J): SupportFeedback {
            // Arguments are positional, so they follow the property order. For example, a blank
            // display_name with pseudo "x1" gives displayName "x1".
            return SupportFeedback(
                j.int("id"),
                j.str("kind_label").ifBlank { j.str("kind") },
                j.str("body"),
                j.str("when"),
                j.str("pseudo"),
                j.str("display_name").ifBlank { j.str("pseudo") },
            )
        }
    }
}
