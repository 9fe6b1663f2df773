/*
 * Shows a review feed taken from state.api.reviewsFeed in pages of 20, joined by a cursor into a
 * snapshot list that the LazyColumn renders. One effect runs the first load with reset. Another
 * watches the scroll position and asks for the next page near the end. The loading, booted,
 * nextCursor and error flags are shared by load and the layout. A loading box shows until the
 * first reply, whether it succeeds or fails; after that come the header, the list or an empty
 * hint, and a bottom spinner while a later page loads.
 */
package com.welrorel.app.ui.avis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.BookReview
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.components.EmptyHint
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.ReviewCard
import com.welrorel.app.ui.components.chromeTop
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** Fil des avis, paginé par curseur. */
@Composable
fun AvisScreen(state: AppState) {
    val list = remember { mutableStateListOf<BookReview>() }
    var nextCursor by remember { mutableStateOf<Int?>(null) }
    var loading by remember { mutableStateOf(false) }
    var booted by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    fun load(reset: Boolean) {
        // Drops calls while a request is running. After the first reply, a null cursor means there
        // are no more pages. Before boot, a call without reset still goes through, using a null
        // cursor.
        if (loading || (!reset && nextCursor == null && booted)) return
        loading = true
        if (reset) error = ""
        scope.launch {
            try {
                val page = state.api.reviewsFeed(if (reset) null else nextCursor, 20)
                // The old items are cleared only once the new page has arrived, so the current
                // list stays visible until then.
                if (reset) list.clear()
                // Removes duplicates by id. For example, if the list holds ids 1–20 and the page
                // returns 19–38, only 21–38 are appended, which keeps the LazyColumn keys unique.
                val seen = list.map { it.id }.toHashSet()
                page.items.forEach { if (seen.add(it.id)) list.add(it) }
                // A null cursor here stops further paging.
                nextCursor = page.nextCursor
                booted = true
            } catch (e: Exception) {
                error = friendlyAny(e)
                // A failed reset still ends the loading box so the error line can show. A failed
                // later page leaves the cursor unchanged, so scrolling again retries it.
                if (reset) booted = true
            } finally { loading = false }
        }
    }

    LaunchedEffect(Unit) { load(reset = true) }

    // Pagination au scroll.
            LaunchedEffect(listState, nextCursor, loading, booted) {
                // The effect restarts whenever one of its keys changes. Before boot, the list is
                // not on screen.
                if (!booted) return@LaunchedEffect
                snapshotFlow {
                    val info = listState.layoutInfo
                    val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
                    // Emits the pair so that distinctUntilChanged only passes real scroll or size
                    // changes. With the header and 20 reviews the total is 21, so item 18 becoming
                    // visible triggers load(false).
                    lastVisible to info.totalItemsCount
                }
                    .distinctUntilChanged()
                    .collect { (lastIndex, total) ->
                        if (nextCursor != null && !loading && list.isNotEmpty() && lastIndex >= total - 3) load(false)
                    }
            }

            when {
                (!booted) && error.isBlank() -> LoadingBox()
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The header is always item 0, so an error shows above any reviews.
                    item { AvisHeader(error) }
                    if (list.isEmpty() && !loading) {
                        item {
                            EmptyHint(
                                "Aucun avis pour le moment.\nQuand tu commentes un livre, ton avis apparaîtra ici.",
                            )
                        }
                    }
                    items(list, key = { it.id }) { r ->
                        // Seuls les avis liés à un livre s'ouvrent en détail.
            ReviewCard(state, r, showBook = true, canEdit = false, onUpdate = {})
        }
        // The inline spinner appears only while more pages are being appended. The first load uses
        // LoadingBox instead.
        if (loading && list.isNotEmpty()) item {
            Box(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                    color = com.welrorel.app.ui.theme.CoralLight,
                )
            }
        }
    }
            }
}

/**
 * Puts the page title above the current error text.
 */
@Composable
private fun AvisHeader(error: String) = Column {
    PageTitle("Avis")
    ErrorLine(error)
}
