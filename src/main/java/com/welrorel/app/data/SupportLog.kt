/*
 * Converts one log entry into a SupportLog, using named arguments so the order of the arguments in
 * the call does not have to match the property order.
 */
package com.welrorel.app.data

data class SupportLog(
    val kind: String,
    val target: String,
    val actionLabel: String,
    val detail: String,
    val staff: String,
    val createdAt: String,
) {
    companion object {
        fun from(j: J): SupportLog {
            // actionLabel is action_label when that is non-blank; otherwise the raw action is
            // used. For example, action_label "" with action "hide" gives "hide".
            return SupportLog(
                kind = j.str("kind"),
                target = j.str("target"),
                actionLabel = j.str("action_label").ifBlank { j.str("action") },
                detail = j.str("detail"),
                staff = j.str("staff"),
                createdAt = j.str("created_at"),
            )
        }
    }
}
