/*
 * Draws the app's top bar: a logo on the left that takes all spare width, then search,
 * notification and theme buttons on the right. SiteHeader keeps no state of its own. It draws from
 * the theme and badge count it is passed and reports each tap through its four callbacks, so the
 * caller must pass new values for the bar to change. Each button is a HeaderIcon, a fixed-size
 * tappable box showing one text glyph.
 */
package com.welrorel.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.welrorel.app.R
import com.welrorel.app.data.AppTheme
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

/** Header 56dp : [logo] ........ [⌕][◉][☾] */
@Composable
fun SiteHeader(
    theme: AppTheme,
    badgeCount: Int,
    onSearch: () -> Unit,
    onNotifs: () -> Unit,
    onTheme: () -> Unit,
    onLogo: () -> Unit
) {
    val C = colors
    // Background comes before the status-bar inset padding, so it also fills behind the status
    // bar. The 56dp height is added below that inset. A 0.dp border draws a one-pixel hairline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(C.bg)
            .border(0.dp, C.line)
            .windowInsetsPadding(WindowInsets.statusBars)
            .height(56.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives this row all the width the icons leave, which pushes them to the right
        // edge and makes that whole span open the logo action.
        Row(
            modifier = Modifier.weight(1f).clickable(onClick = onLogo),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = "Welrorel",
                modifier = Modifier.size(28.dp)
            )
        }

        // ⌕
        HeaderIcon(symbol = "⌕", onClick = onSearch, description = "Rechercher")

        // ◉ + point accent si non-lu
        Box(contentAlignment = Alignment.TopStart) {
            HeaderIcon(symbol = "◉", onClick = onNotifs, description = "Notifications")
            // Only a dot is shown, never the number; zero or negative counts show nothing.
            if (badgeCount > 0) {
                // TopEnd places the 8dp dot on the top-right corner of the 36dp icon box.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(8.dp)
                        .background(C.accent, RectangleShape)
                )
            }
        }

        // ☾ / ▢ / ☼
        val themeIcon = when (theme) {
            // Used as a value, this when must cover every AppTheme entry, so a new theme fails to
            // compile until it gets a glyph here.
            AppTheme.Dark -> "☾"
            AppTheme.Oled -> "▢"
            AppTheme.Light -> "☼"
        }
        HeaderIcon(symbol = themeIcon, onClick = onTheme, description = "Thème")
    }
}

@Composable
private fun HeaderIcon(symbol: String, onClick: () -> Unit, description: String) {
    // The 36dp size gives every glyph the same tap area, whatever the glyph's own width.
    Box(
        modifier = Modifier.size(36.dp).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = symbol,
            color = colors.text,
            style = BmType.h3
        )
    }
}
