/*
 * Immutable value record: four required strings plus three optional nullable fields.
 */
package com.welrorel.app.ui.support

internal data class SupportAsk(
    val action: String,
    val kind: String,
    val target: String,
    val label: String,
    val id: Int? = null,
    val on: Boolean? = null,
    val pseudo: String? = null
)
