/*
 * Compose building blocks for book covers, cover thumbnails and person rows. Each one loads its
 * image through Coil, decoded at the size it is drawn on screen. When there is no image URL, it
 * shows text on a tinted tile instead. BookCover and CoverThumb share the same 2:3 box, tinted by
 * parseColor from a hex string, with a fallback color for text. PersonRow places a square avatar
 * and a name inside the private RowClick row, which makes the whole row tappable.
 */
package com.welrorel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.welrorel.app.data.Book
import com.welrorel.app.data.absUrl
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

/**
 * The click modifier is attached only when onClick is non-null and clickEnabled is true, so a
 * disabled cover gets no click handling at all.
 */
@Composable
fun BookCover(
    book: Book,
    modifier: Modifier = Modifier,
    width: Dp = 108.dp,
    /** Skip the title/author caption (the title is still overlaid inside
     *  the cover when there's no cover art). */
    showText: Boolean = true,
    onClick: (() -> Unit)? = null,
    clickEnabled: Boolean = true,
    /** Tiny caption under the author, shown in the accent color when
     *  [subtitleAccent] is set. */
    subtitle: String? = null,
    subtitleAccent: Boolean = false,
) {
    val c = colors
    val context = LocalContext.current
    // Decode at display size, not source size — Coil's default is the bitmap in
    // full.
    val density = LocalDensity.current
    // The Dp width is rounded to whole pixels at the current density, e.g. 108.dp at density 2.0
    // gives 216 px.
    val widthPx = with(density) { width.roundToPx() }
    // Integer math keeps the 2:3 ratio of the box: 216 px gives 324. An odd width such as 217
    // gives 325, because 325.5 is truncated.
    val heightPx = widthPx * 3 / 2
    Column(
        modifier = modifier
            .width(width)
            .then(if (onClick != null && clickEnabled) Modifier.clickable(onClick = onClick) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Full column width times aspectRatio(2/3) makes this box the same shape as the widthPx by
        // heightPx decode. The tint shows behind the image while it loads.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(parseColor(book.coverPaper, c.sunken))
        ) {
            val url = book.coverUrl()
            if (url != null) {
                // Keying remember on the URL and both pixel sizes reuses one ImageRequest across
                // recompositions. A change in any key builds a new one.
                val request = remember(url, widthPx, heightPx) {
                    ImageRequest.Builder(context)
                        .data(url)
                        .size(widthPx, heightPx)
                        .allowRgb565(true)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .crossfade(false)
                        .build()
                }
                // Crop fills the whole 2:3 box and trims art of a different shape rather than
                // leaving bars.
                AsyncImage(
                    model = request,
                    contentDescription = book.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // No art — render the title text directly on the cover tint.
                Box(Modifier.fillMaxSize().padding(8.dp), contentAlignment = Alignment.BottomStart) {
                    // The title is drawn in the coverInk color, or in the accent color when
                    // coverInk is not a valid 6- or 8-digit hex string.
                    Text(
                        book.title,
                        style = BmType.small,
                        color = parseColor(book.coverInk, c.accent),
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        if (showText) {
            // minLines, maxLines and the fixed 34dp height always reserve two lines, so covers
            // with one-line titles stay level with their neighbours.
            Text(
                book.title,
                style = BmType.small,
                color = c.text,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp).height(34.dp),
            )
            Text(
                book.authorName,
                style = BmType.small,
                color = c.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.height(16.dp),
                fontWeight = FontWeight.Normal,
            )
            // A blank subtitle is treated like a missing one. Inside this branch, subtitle is
            // smart-cast to a non-null String.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    style = BmType.small,
                    color = if (subtitleAccent) c.accent else c.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.height(16.dp),
                    fontWeight = FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * Unlike BookCover, this takes a raw URL, colors and title instead of a Book. The URL goes through
 * absUrl, and a null result selects the text fallback.
 */
@Composable
fun CoverThumb(url: String?, paper: String, ink: String, title: String, width: Dp = 56.dp) {
    val c = colors
    val context = LocalContext.current
    // Decode at thumbnail size rather than full source resolution.
    val density = LocalDensity.current
    // For example, 56.dp at density 3.0 gives 168 px, so the request decodes at 168 by 252.
    val widthPx = with(density) { width.roundToPx() }
    Box(
        Modifier
            .width(width)
            .aspectRatio(2f / 3f)
            .background(parseColor(paper, c.sunken)),
        contentAlignment = Alignment.TopStart,
    ) {
        val u = absUrl(url)
        if (u != null) {
            // The key is only u and widthPx, because the decode height is always derived from the
            // width.
            val request = remember(u, widthPx) {
                ImageRequest.Builder(context)
                    .data(u)
                    .size(widthPx, widthPx * 3 / 2)
                    .allowRgb565(true)
                    .crossfade(false)
                    .build()
            }
            AsyncImage(
                model = request,
                contentDescription = title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // The fallback title is capped at three lines and pinned to the bottom-start corner,
            // overriding the box's TopStart alignment.
            Text(
                title,
                style = BmType.small,
                color = parseColor(ink, c.accent),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(4.dp).align(Alignment.BottomStart),
            )
        }
    }
}

@Composable
fun PersonRow(name: String, avatar: String?, onClick: () -> Unit) {
    val c = colors
    val context = LocalContext.current
    RowClick(onClick) {
        Box(
            Modifier.width(40.dp).aspectRatio(1f).background(c.sunken),
            contentAlignment = Alignment.Center,
        ) {
            val u = absUrl(avatar)
            if (u != null) {
                // size(80) sets both sides to 80 px, enough for the 40dp square at densities up to
                // 2.0.
                AsyncImage(
                    model = ImageRequest.Builder(context).data(u).size(80).crossfade(false).build(),
                    contentDescription = name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // With no avatar, the first character of the name serves as an initial. An empty
                // name shows an empty initial.
                Text(name.take(1), style = BmType.ui, color = c.accent)
            }
        }
        Text(name, style = BmType.body, color = c.text, modifier = Modifier.padding(start = 12.dp))
    }
}

@Composable
private fun RowClick(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // clickable comes before padding, so the 8dp vertical padding is part of the touch target.
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Parses a 6- or 8-digit hex color (with or without `#`), else returns [fallback]. */
fun parseColor(hex: String, fallback: Color): Color {
    // Surrounding whitespace is trimmed, then one leading '#' is removed.
    val h = hex.trim().removePrefix("#")
    return try {
        // Only lengths 6 and 8 are passed on. An 8-digit value is read by Android as alpha first
        // (AARRGGBB). A 3-digit shorthand such as "#FFF" falls through to the fallback.
        when (h.length) {
            6, 8 -> Color(android.graphics.Color.parseColor("#$h"))
            else -> fallback
        }
    } catch (e: Exception) {
        fallback
    }
}
