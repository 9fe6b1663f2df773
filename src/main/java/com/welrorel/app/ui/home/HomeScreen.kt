/*
 * Builds the home feed. HomeScreen fetches HomeData once through state.api.home() and lays out a
 * LazyColumn with, in order: an offline notice, a link to books saved on the device, an error
 * card, a featured poster, the non-empty shelves, authors and genres. Shelf headings come from
 * shelfLabels and fall back to the raw key. Covers can carry an expiry note built by expireNote
 * from state.offline. Every tap is routed back through AppState.
 */
package com.welrorel.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.welrorel.app.data.AppState
import com.welrorel.app.data.AuthorCard
import com.welrorel.app.data.Book
import com.welrorel.app.data.HomeData
import com.welrorel.app.ui.Route
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.PersonRow
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

/**
 * Only lookups by key are made here, so shelf order on screen follows data.shelves and not this
 * map. A key absent from this map is shown as its raw string.
 */
internal val shelfLabels = linkedMapOf(
    "new" to "Nouveautés",
    "soon" to "Bientôt",
    "now" to "En ce moment",
    "discover" to "À découvrir",
    "picks" to "Coups de cœur de Welrorel",
    "firsts" to "Premiers chapitres",
    "ongoing" to "En cours de publication",
    "finished" to "Histoires terminées",
)

@Composable
fun HomeScreen(state: AppState) {
    // error starts empty, and the code treats a blank error as "no failure".
    var data by remember { mutableStateOf<HomeData?>(null) }
    var error by remember { mutableStateOf("") }
    // The Unit key runs the fetch once while the screen stays in composition. A thrown exception
    // is turned into a readable message in error instead of leaving the effect.
    LaunchedEffect(Unit) {
        try { data = state.api.home() } catch (e: Exception) { error = e.friendlyAny() }
    }
    val kept = state.keptBooks()
    // This is true only when netMessage is non-null and has visible text, so both null and
    // whitespace count as online.
    val offline = state.netMessage?.isNotBlank() == true
    // The spinner shows only while online with no data and no error. Offline skips it, so the
    // offline cards appear at once even if the fetch never returns.
    if (data == null && error.isBlank() && !offline) { LoadingBox(); return }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = chromeTop(), bottom = 20.dp)) {
        // When offline, only the notice and, if kept is non-empty, the Catalog link are emitted.
        // The early return then hides every feed item, even data that has already loaded.
        if (offline) {
            item { ReaderChoiceCard(BmIcons.OfflineBolt, "Vous n'êtes pas connecté") { Text("Vous pouvez retrouver toutes vos histoires enregistrées ou continuer votre lecture, car ces livres sont disponibles sur cet appareil.", color = colors.muted, style = BmType.ui) } }
            if (kept.isNotEmpty()) { item { ReaderChoiceCard(null, "Contenus disponibles sur cet appareil") { Button(onClick = { state.go(Route.Catalog) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Ouvrir mes livres enregistrés") } } } }
            return@LazyColumn
        }
        // When online, the saved-books link sits above the error card, so a failed load still
        // leaves a way to content on the device.
        if (kept.isNotEmpty()) item { ReaderChoiceCard(BmIcons.OfflineBolt, "Contenus disponibles sur cet appareil") { Button(onClick = { state.go(Route.Catalog) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text("Ouvrir mes livres enregistrés") } } }
        if (error.isNotBlank()) item { ReaderChoiceCard(null, "Nous n'avons pas pu charger la page d'accueil") { Text(error, color = colors.muted, style = BmType.ui) } }
        // contentType lets the LazyColumn reuse compositions only between items of the same kind.
        data?.featured?.let { f -> item(contentType = "featured") { FeaturedPoster(f) { state.open(f) } } }
        // Empty shelves are dropped. A null data or null shelves gives an empty list, so the items
        // call below adds nothing.
        val shelves = data?.shelves?.entries?.filter { it.value.isNotEmpty() }.orEmpty()
        // The shelf key doubles as the lazy key, and keys are unique because they come from a map.
        // Only the "new" shelf gets feuilleton set to true.
        items(shelves.size, key = { shelves[it].key }, contentType = { "shelf" }) { i -> val e = shelves[i]; ShelfRow(shelfLabels[e.key] ?: e.key, e.value, e.key == "new", expireNote(state)) { state.open(it) } }
        // The authors block is omitted when the list is null or empty. The genres block below
        // follows the same rule.
        data?.authors?.takeIf { it.isNotEmpty() }?.let { authors -> item(contentType = "authors") { AuthorBlock(authors) { state.openAuthor(it) } } }
        data?.genres?.takeIf { it.isNotEmpty() }?.let { genres -> item(contentType = "genres") { Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { Text("Genres", color = colors.text, style = BmType.h3); FlowChips(genres) { state.openGenre(it) } } } }
    }
}

@Composable
internal fun FeaturedPoster(book: Book, onClick: () -> Unit) {
    val ctx = LocalContext.current
    val img = book.coverUrl()
    Column(Modifier.padding(bottom = 8.dp)) {
        // The 16:9 box keeps its sunken background when coverUrl() is null, so a missing cover
        // leaves a coloured placeholder that can still be tapped. RGB_565 uses 2 bytes per pixel
        // instead of 4.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(colors.sunken).clickable(onClick = onClick)) {
            if (img != null) AsyncImage(ImageRequest.Builder(ctx).data(img).allowRgb565(true).crossfade(false).build(), book.title, alignment = Alignment.TopCenter, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            // The overlay stays clear down to 45% of the height, then darkens from 15% to 92% of
            // bg at the bottom. This keeps the bottom-left text readable over the image.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Transparent, .45f to colors.bg.copy(alpha = .15f), 1f to colors.bg.copy(alpha = .92f))))
            Column(Modifier.align(Alignment.BottomStart).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("À la une", color = colors.accent, style = BmType.small)
                Text(book.title, color = colors.text, style = BmType.h3, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (book.authorName.isNotBlank()) Text(book.authorName, color = colors.muted, style = BmType.ui)
            }
        }
        // The synopsis sits below the image, is justified and is cut to three lines. It is skipped
        // when blank.
        if (book.synopsis.isNotBlank()) Text(book.synopsis, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = colors.muted, style = BmType.ui, maxLines = 3, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Justify, fontWeight = FontWeight.Normal)
    }
}

// Offline expiry label for a book, paired with whether the expiry is close.
private fun expireNote(state: AppState): (Book) -> Pair<String, Boolean>? = { book ->
    val h = state.offline.expireHint(book.slug)
    h?.let { it to state.offline.expireSoon(book.slug) }
}

/**
 * Lazy keys are book slugs, so one shelf cannot hold the same slug twice. A null expireNote means
 * no cover gets an expiry label.
 */
@Composable fun ShelfRow(title: String, books: List<Book>, feuilleton: Boolean, expireNote: ((Book) -> Pair<String, Boolean>?)? = null, onBook: (Book) -> Unit) {
    Column(Modifier.padding(vertical = 10.dp)) {
        Text(title, Modifier.padding(horizontal = 16.dp), color = colors.text, style = BmType.h3)
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(books.size, key = { books[it].slug }, contentType = { "cover" }) { i ->
                val b = books[i]
                // The note is computed for each cover as it composes. A null result means that
                // slug has no offline expiry hint.
                CoverCard(b, width = 148.dp, feuilleton = feuilleton, expireNote = expireNote?.invoke(b), onClick = { onBook(b) })
            }
        }
    }
}

@Composable
internal fun AuthorBlock(authors: List<AuthorCard>, onAuthor: (AuthorCard) -> Unit) {
    // Authors are composed all at once in a plain Column inside one LazyColumn item, not lazily.
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text("Auteurs à découvrir", color = colors.text, style = BmType.h3)
        authors.forEach { a -> PersonRow(a.displayName, a.avatar) { onAuthor(a) } }
    }
}
