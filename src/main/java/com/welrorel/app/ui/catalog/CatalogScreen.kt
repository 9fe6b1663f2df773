/*
 * Shows the book catalogue as a grid of covers, filtered by a genre chip and by a switch that
 * hides books with warnings. Books are fetched once from the API when the screen is first
 * composed. When `netMessage` holds text, the screen counts as offline and shows the books kept on
 * the device instead, with an expiry caption under each cover. A fetch error and the loading box
 * appear only while online.
 */
package com.welrorel.app.ui.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Book
import com.welrorel.app.data.allowedGenres
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.BmChip
import com.welrorel.app.ui.components.BookCover
import com.welrorel.app.ui.components.CheckLine
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.chromeTop

@Composable
fun CatalogScreen(state: AppState) {
    var books by remember { mutableStateOf<List<Book>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    var genre by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Runs once while the screen stays composed. A failure leaves `books` empty and stores a
    // readable message. `loading` is cleared whether the fetch succeeds or fails.
    LaunchedEffect(Unit) {
        try { books = state.api.books(null) } catch (e: Exception) { error = e.friendlyAny() }
        loading = false
    }
    // En ligne : le réseau fait foi. Hors ligne : les livres gardés sur l'appareil.
    val kept = state.keptBooks()
    // Any non-blank `netMessage` counts as offline, so `src` switches to the kept books even if
    // the fetch succeeded.
    val online = state.netMessage.isNullOrBlank()
    val src = if (online) books else kept
    fun matches(b: Book): Boolean {
        // The "Fanfiction" chip also matches books flagged `isFanfic`. For example, a book with
        // genres ["Roman"] and `isFanfic` true stays visible under that chip.
        if (genre != null && genre !in b.genres &&
            !(genre == "Fanfiction" && b.isFanfic)) return false
        // A single warning is enough to hide a book while the switch is on.
        if (state.hideWarned && b.warnings.isNotEmpty()) return false
        return true
    }
    val shown = src.filter(::matches)
    Column(Modifier.fillMaxSize().padding(top = chromeTop())) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            PageTitle("Catalogue")
            if (!online) Lead("Pas de réseau. Les livres gardés sur l’appareil.")
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // "Tous" clears the filter. Its chip gets false only when no genre is selected, the
            // same pattern the genre chips use.
            Row(Modifier.clickable { genre = null }) { BmChip("Tous", genre != null) }
            // Falls back to `allowedGenres()` when the extras list is empty. `distinct` drops a
            // second "Fanfiction" if the list already holds one.
            val set = state.extras.genres.ifEmpty { allowedGenres() } + listOf("Fanfiction")
            set.distinct().forEach { g ->
                Row(Modifier.clickable { genre = g }) { BmChip(g, genre != g) }
            }
        }
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            CheckLine("Masquer les textes avec avertissement", state.hideWarned,
                onToggle = { state.applyHideWarned(!state.hideWarned) })
        }
        if (error.isNotBlank() && online) {
            Column(Modifier.padding(16.dp)) { ErrorLine(error) }
        }
        // The offline list does not depend on the fetch, so the loading box appears only while
        // online.
        if (loading && online) {
            LoadingBox()
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(108.dp),
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Slugs serve as item keys, so each must be unique within `shown`.
                items(shown, key = { it.slug }) { b ->
                    val hint = if (online) null else state.offline.expireHint(b.slug)
                    BookCover(b, width = 108.dp,
                        onClick = { state.go(Route.Book(b.slug)) },
                        subtitle = hint,
                        subtitleAccent = hint != null && state.offline.expireSoon(b.slug))
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
