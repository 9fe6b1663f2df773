/*
 * The home screen's own pieces: the navigation shortcuts it calls on AppState, the message card
 * shown when offline or when the home payload failed, the shelf cover and the genre chips.
 */
package com.welrorel.app.ui.home

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.AuthorCard
import com.welrorel.app.data.Book
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.BmChip
import com.welrorel.app.ui.components.BookCover
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

fun AppState.open(book: Book) = go(Route.Book(book.slug))

fun AppState.openAuthor(author: AuthorCard) = go(Route.Profile(author.pseudo))

/** A genre opens the search on its name. */
fun AppState.openGenre(genre: String) = go(Route.Search(genre))

object BmIcons {
    /** Solid lightning bolt on a 24 × 24 grid. */
    val OfflineBolt: ImageVector by lazy {
        ImageVector.Builder("OfflineBolt", 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(androidx.compose.ui.graphics.Color.Black)) {
            moveTo(13f, 2f); lineTo(4f, 14f); lineTo(11f, 14f); lineTo(10f, 22f); lineTo(20f, 9f); lineTo(13f, 9f); close()
        }.build()
    }
}

@Composable
fun ReaderChoiceCard(icon: ImageVector?, title: String, content: @Composable () -> Unit) = Column(
    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).border(1.dp, colors.line).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) Icon(icon, null, Modifier.padding(end = 8.dp).size(20.dp), tint = colors.accent)
        Text(title, color = colors.text, style = BmType.h3)
    }
    content()
}

/** A shelf cover; feuilleton shelves show the chapter count under the author, an offline book its expiry. */
@Composable
fun CoverCard(book: Book, width: Dp, feuilleton: Boolean, expireNote: Pair<String, Boolean>?, onClick: () -> Unit) =
    BookCover(
        book, width = width, onClick = onClick,
        subtitle = expireNote?.first ?: if (feuilleton) "${book.chapterCount} chapitres" else null,
        subtitleAccent = expireNote?.second == true,
    )


@Composable
fun FlowChips(items: List<String>, onClick: (String) -> Unit) =
    FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (item in items) Row(Modifier.clickable { onClick(item) }) { BmChip(item, true) }
    }
