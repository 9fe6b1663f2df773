/*
 * Shows one series, looked up by slug. The series is fetched through the app's api once per slug,
 * and a loading box shows until the fetch succeeds or fails. Once loaded, the author and each book
 * are tappable and navigate through state.go. Both the page data and the error text are keyed on
 * slug, so switching slug starts from an empty state.
 */
package com.welrorel.app.ui.series

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.data.SeriesPage
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.BookCover
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

@Composable
fun SeriesScreen(state: AppState, slug: String) {
    // Null means the fetch for this slug has not succeeded yet, either still loading or failed.
    var data by remember(slug) { mutableStateOf<SeriesPage?>(null) }
    // Keyed on slug like the page, so a failure for one series, or its fetch cancelled when the slug
    // changes, leaves the next series with no error and its loading box.
    var error by remember(slug) { mutableStateOf("") }
    // Restarts whenever slug changes, cancelling the fetch still running for the previous slug.
    LaunchedEffect(slug) {
        try {
            data = state.api.series(slug)
        } catch (e: Exception) {
            error = e.friendlyAny()
        }
    }
    // Returns early only while loading: data is null and no error is set. After a failure,
    // execution falls through and renders the page with series null.
    data ?: run {
        if (error.isBlank()) {
            LoadingBox()
            return
        }
    }
    val series = data
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The fallback title is shown only in the failed state.
        PageTitle(series?.title ?: "Saga")
        if (series != null) {
            Lead("${series.authorName} · ${series.books.size} tomes")
            Text(series.authorName, style = BmType.ui, color = colors.accent, modifier = Modifier.clickable { state.go(Route.Profile(series.authorPseudo)) })
            series.books.forEach { book ->
                val volume = book.volume?.let { "Tome $it · " }.orEmpty()
                Column(Modifier.clickable { state.go(Route.Book(book.slug)) }.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    BookCover(book, width = 96.dp)
                    Text(volume + book.title, style = BmType.body, color = colors.text)
                }
            }
        }
        // Called on every path past the loading check, with a blank string when the fetch
        // succeeded.
        ErrorLine(error)
    }
}
