/*
 * Describes a reported account: its target, report count, reasons and missing flag, plus the
 * profile fields shown for it, all read from j by key in from.
 */
package com.welrorel.app.data

/** Un compte signalé. */
data class SupportProfile(
    val target: String,
    val count: Int,
    val reasons: List<String>,
    val missing: Boolean,
    val pseudo: String,
    val displayName: String,
    val avatar: String?,
    val banner: String?,
    val linkLabel: String?,
    val linkUrl: String?,
) {
    companion object {
        fun from(j: J): SupportProfile {
            val pseudo = j.str("pseudo")
            // A blank display_name falls back to the pseudo, so displayName is blank only when
            // pseudo is blank too.
            val display = j.str("display_name").ifBlank { pseudo }
            return SupportProfile(
                target = j.str("target"),
                count = j.int("count", 1),
                reasons = j.strList("reasons"),
                missing = j.bool("missing"),
                pseudo = pseudo,
                displayName = display,
                avatar = j.strOrNull("avatar"),
                banner = j.strOrNull("banner"),
                linkLabel = j.strOrNull("link_label"),
                linkUrl = j.strOrNull("link_url"),
            )
        }
    }
}
