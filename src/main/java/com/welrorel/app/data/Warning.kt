/*
 * Builds content warnings from J objects, falling back to the key when a label is blank.
 */
package com.welrorel.app.data

/** Avertissement de contenu (trigger warning). */
data class Warning(val key: String, val label: String) {
    companion object {
        fun from(j: J) = Warning(
            key = j.str("key"),
            label = j.str("label").ifBlank { j.str("key") }
        )

        /**
         * Maps each element of the array under key (default "warnings") through from.
         */
        fun list(j: J, key: String = "warnings"): List<Warning> = j.arr(key).map { from(it) }
    }
}
