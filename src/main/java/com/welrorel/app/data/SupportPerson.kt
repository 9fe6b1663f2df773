package com.welrorel.app.data

/** Une personne, avec son pseudo et son nom affiché. */
data class SupportPerson(val pseudo: String, val displayName: String) {
    companion object {
        fun from(j: J): SupportPerson {
            val pseudo = j.str("pseudo")
            // A blank or empty display_name falls back to the pseudo, so the displayed name is
            // never blank unless the pseudo is too.
            val display = j.str("display_name").ifBlank { pseudo }
            return SupportPerson(pseudo = pseudo, displayName = display)
        }
    }
}
