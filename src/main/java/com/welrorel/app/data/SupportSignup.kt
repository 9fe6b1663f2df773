/*
 * Records one recent signup; from reads pseudo, display_name and created_at, and replaces a blank
 * display name with the pseudo.
 */
package com.welrorel.app.data

/** Une inscription récente. */
data class SupportSignup(val pseudo: String, val displayName: String, val createdAt: String) {
    companion object {
        fun from(j: J): SupportSignup {
            val pseudo = j.str("pseudo")
            val display = j.str("display_name").ifBlank { pseudo }
            return SupportSignup(pseudo = pseudo, displayName = display, createdAt = j.str("created_at"))
        }
    }
}
