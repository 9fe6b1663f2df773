/*
 * Builds the app's visual theme from an AppTheme choice. It picks one of three fixed BmColors
 * palettes, paints the Activity window and system bars to match, derives a Material 3 color scheme
 * from the same palette, and can swap both font faces for a bundled face. WelrorelTheme publishes
 * the palette and faces through composition locals, which the colors, BmSans and BmSerif getters
 * read. Outside its content those getters return the dark palette and the system faces.
 */
package com.welrorel.app.ui.theme

import android.app.Activity
import android.content.res.AssetManager
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.core.view.WindowCompat
import com.welrorel.app.data.AppTheme

val DarkColors = BmColors(
    Color(0xFFD08A62), Color(0xFFB86F4A), Color(0xFF3A2A22), Color(0xFFFFF8F3),
    Color(0xFF161412), Color(0xFF201C19), Color(0xFF100E0C), Color(0xFFF4EFE8),
    Color(0xFFA89D93), Color(0xFF2E2924), Color(0xFFA56B4D),
)

val LightColors = BmColors(
    Color(0xFFA85D3C), Color(0xFF8D4B30), Color(0xFFF6EBE4), Color(0xFFFFF8F3),
    Color(0xFFFAF6F1), Color(0xFFFFFDFB), Color(0xFFF0EAE3), Color(0xFF2A2622),
    Color(0xFF6F675F), Color(0xFFE6DFD6), Color(0xFFA85D3C),
)

/**
 * Keeps several of the dark palette's entries but uses pure black for the fifth and seventh, so
 * backgrounds in those slots draw as true black.
 */
val OledColors = BmColors(
    Color(0xFFD08A62), Color(0xFFB86F4A), Color(0xFF1A1410), Color(0xFFFFF8F3),
    Color(0xFF000000), Color(0xFF0A0A0A), Color(0xFF000000), Color(0xFFF4EFE8),
    Color(0xFF8A837C), Color(0xFF1C1C1C), Color(0xFFD08A62),
)

/**
 * Static locals recompose the whole provided subtree when the value changes instead of tracking
 * individual reads, which suits values that change only on a theme switch.
 */
val LocalBmColors: ProvidableCompositionLocal<BmColors> = staticCompositionLocalOf { DarkColors }
val LocalBmSerif: ProvidableCompositionLocal<FontFamily> = staticCompositionLocalOf<FontFamily> { FontFamily.Serif }
val LocalBmSans: ProvidableCompositionLocal<FontFamily> = staticCompositionLocalOf<FontFamily> { FontFamily.SansSerif }

/**
 * Must be read inside composition, so the dyslexic choice made by WelrorelTheme reaches every text
 * style that uses this getter.
 */
val BmSans: FontFamily
    @Composable get() = LocalBmSans.current

val BmSerif: FontFamily
    @Composable get() = LocalBmSerif.current

// OpenDyslexic face loaded from a bundled font asset; any load failure falls back to the system sans.
private fun openDyslexicFamily(assets: AssetManager): FontFamily =
    runCatching { FontFamily(Font("fonts/opendyslexic.woff2", assets)) }
        .getOrElse { FontFamily.SansSerif }

@Composable
fun WelrorelTheme(theme: AppTheme, dyslexic: Boolean = false, content: @Composable () -> Unit) {
    val colors = when (theme) {
        AppTheme.Dark -> DarkColors
        AppTheme.Light -> LightColors
        AppTheme.Oled -> OledColors
    }

    val view = LocalView.current
    // Edit mode is the layout preview, where there is no real Activity window to recolor, so
    // window changes are skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the window follows the palette
        // whenever the theme argument changes.
        SideEffect {
            val window = (view.context as Activity).window
            // Match the system bars to the app surface.
            window.statusBarColor = colors.bg.toArgb()
            window.navigationBarColor = colors.raised.toArgb()
            // The window background matches the palette too, so any area shown before or around
            // the Compose content has the same color.
            window.setBackgroundDrawable(ColorDrawable(colors.bg.toArgb()))
            val controller = WindowCompat.getInsetsController(window, view)
            // Only the Light theme asks for dark bar icons; Dark and Oled keep light icons on
            // their dark bars.
            controller.isAppearanceLightStatusBars = theme == AppTheme.Light
            controller.isAppearanceLightNavigationBars = theme == AppTheme.Light
        }
    }

    // Slots not set here keep the light or dark Material defaults, and the error red is darker on
    // the light scheme for contrast.
    val scheme = if (theme == AppTheme.Light) {
        lightColorScheme(
            primary = colors.accent, onPrimary = colors.onAccent, background = colors.bg,
            onBackground = colors.text, surface = colors.raised, onSurface = colors.text,
            surfaceVariant = colors.sunken, onSurfaceVariant = colors.muted,
            outline = colors.line, error = Color(0xFFC45C4A),
        )
    } else {
        darkColorScheme(
            primary = colors.accent, onPrimary = colors.onAccent, background = colors.bg,
            onBackground = colors.text, surface = colors.raised, onSurface = colors.text,
            surfaceVariant = colors.sunken, onSurfaceVariant = colors.muted,
            outline = colors.line, error = Color(0xFFE08A78),
        )
    }

    // When enabled, the OpenDyslexic face replaces both the sans and the serif faces.
    val context = LocalContext.current
    // When dyslexic is false this stays null, and the provider below falls back to the system sans
    // and serif faces.
    val dyslexicSans: FontFamily? = if (dyslexic) openDyslexicFamily(context.assets) else null

    CompositionLocalProvider(
        LocalBmColors provides colors,
        LocalBmSans provides (dyslexicSans ?: FontFamily.SansSerif),
        LocalBmSerif provides (dyslexicSans ?: FontFamily.Serif),
        // Disable the overscroll/stretch effect entirely.
        LocalOverscrollConfiguration provides null,
    ) {
        // MaterialTheme is nested inside the provider, so content sees both the palette locals and
        // the derived Material scheme.
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/**
 * Reads whichever palette the nearest WelrorelTheme provided.
 */
val colors: BmColors
    @Composable get() = LocalBmColors.current

/** Light coral of the dark palettes' accent, for small indicators drawn outside the palette. */
val CoralLight = Color(0xFFD08A62)
