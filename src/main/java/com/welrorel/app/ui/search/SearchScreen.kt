/*
 * Shows a search page whose query text lives in local state and drives a delayed API search, then
 * lays out matching people as full-width rows and books as a grid of covers. Each edit to the
 * field changes q, which restarts the effect keyed on q; Compose cancels the earlier run, so a
 * keystroke during the 280 ms wait drops the pending query. Tapping a row or cover navigates
 * through state.go.
 */
package com.welrorel.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.SearchResult
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.BookCover
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.SectionTitle
import com.welrorel.app.ui.components.PersonRow
import com.welrorel.app.ui.components.chromeTop
import kotlinx.coroutines.delay

@Composable
fun SearchScreen(state: AppState, initial: String) {
    // initial seeds the field only on first composition; remember ignores later changes to
    // initial.
    var q by remember { mutableStateOf(initial) }
    var result by remember { mutableStateOf(SearchResult(emptyList(), emptyList())) }
    // A query shorter than two trimmed characters clears the results at once without an API call,
    // e.g. " a " trims to "a" and empties both lists.
    LaunchedEffect(q) {
        if (q.trim().length < 2) { result = SearchResult(emptyList(), emptyList()); return@LaunchedEffect }
        // Debounce typing before querying the API
        delay(280)
        // A failed search is swallowed here, which leaves the previous results on screen.
        runCatching { result = state.api.search(q.trim()) }
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(108.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header spans every adaptive column, so it sits above the grid as a single row.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                PageTitle("Recherche")
                BmField(value = q, onValueChange = { q = it }, placeholder = "Livre ou personne")
                if (q.trim().length < 2) Lead("Deux lettres au moins.")
            }
        }
        if (result.people.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle("Personnes") }
            // Keys carry a "p-" prefix so a pseudo cannot collide with a book slug, because keys
            // must be unique across the whole grid.
            items(result.people, key = { "p-${it.pseudo}" }, span = { GridItemSpan(maxLineSpan) }) { person ->
                PersonRow(person.displayName, person.avatar, onClick = { state.go(Route.Profile(person.pseudo)) })
            }
        }
        if (result.books.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { SectionTitle("Livres") }
            // Each book takes one column, at least 108 dp wide, matching the cover width.
            items(result.books, key = { it.slug }) { book ->
                BookCover(book, width = 108.dp, onClick = { state.go(Route.Book(book.slug)) })
            }
        }
    }
}
