/*
 * Shows the announcements returned by state.api.announcements() as a scrollable page. A launched
 * effect stores either the list or an error text in remembered state. Until one of them is set,
 * only a loading box is drawn. After that, the page shows its title, lead line and error line,
 * then an empty notice or one block per announcement.
 */
package com.welrorel.app.ui.annonces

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrorel.app.data.Announce
import com.welrorel.app.data.AppState
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

/** Écran des annonces : chargées une fois depuis l'API, puis affichées telles quelles. */
@Composable
fun AnnoncesScreen(state: AppState) {
    val c = colors
    var items by remember { mutableStateOf<List<Announce>?>(null) }
    var error by remember { mutableStateOf("") }

    // Keyed on the constant Unit, so the fetch runs once per entry into composition, not on each
    // recomposition; friendlyAny turns any failure into the text that ErrorLine shows.
    LaunchedEffect(Unit) {
        try { items = state.api.announcements() } catch (e: Exception) { error = friendlyAny(e) }
    }

    // A local copy of the delegated state, so the null checks below can use a plain value.
    val list = items
    if (list == null && error.isBlank()) {
        LoadingBox(); return
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PageTitle("Annonces")
        Lead("Les mises à jour du site.")
        ErrorLine(error)

        // With an error present, only ErrorLine speaks; the notice appears for an empty list or a
        // null list.
        if ((list == null || list.isEmpty()) && error.isBlank()) {
            Lead("Rien pour le moment.")
        }

        list?.forEach { a ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(a.title, color = c.text, style = BmType.h3)
                // take(10) keeps at most the first ten characters, which is the yyyy-MM-dd part of
                // a timestamp written in that form; shorter strings are kept whole.
                Text(a.createdAt.take(10), color = c.muted, style = BmType.small)
                Text(a.body, color = c.text, style = BmType.body)
            }
        }
    }
}
