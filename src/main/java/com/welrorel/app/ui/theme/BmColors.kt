/*
 * Groups the design system's color roles into one immutable value.
 */
package com.welrorel.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * As a data class, palettes with equal colors compare equal and copy() derives variants by
 * changing single roles.
 */
data class BmColors(
    val accent: Color,
    val accentStrong: Color,  // version affirmée
    val accentSoft: Color,    // fond doux, cadre diffus
    val onAccent: Color,      // contenu sur une surface accent
    val bg: Color,            // fond de page
    val raised: Color,        // surfaces soulevées
    val sunken: Color,        // surfaces enfoncées
    val text: Color,
    val muted: Color,         // texte secondaire
    val line: Color,          // filets et bordures
    val lineStrong: Color,    // cadre accentué
)
