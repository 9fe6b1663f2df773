/*
 * The reading log: the latest entries, a search of works, the chosen work (resolved on the server,
 * with one's own entries for it), and a form that adds an entry or edits the selected one. Deleting
 * an entry goes through bibliothequeRefresh, which reloads the work and the list.
 */
package com.welrorel.app.ui.bibliotheque

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.LibraryEntry
import com.welrorel.app.data.LibraryWork
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.CheckLine
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.SectionTitle
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.launch

/**
 * Date parts that are null are dropped and the rest are joined with "-". The title, date, rating
 * and heart are then joined with " · ", skipping blank ones. For example, "Dune", 2023, 4.5 and a
 * favourite give "Dune · 2023 · ★ 4.5 · ♥".
 */
private fun LibraryEntry.line(): String {
    val date = listOfNotNull(readYear, readMonth, readDay).joinToString("-")
    return listOf(work?.title.orEmpty(), date, rating?.let { "★ $it" }.orEmpty(), if (isFavorite) "♥" else "")
        .filter { it.isNotBlank() }.joinToString(" · ")
}

/**
 * The screen loads the 40 latest entries once. A search fills the hits, and opening a hit or a
 * recent entry selects its work and history. The form below then adds an entry for that work or
 * edits the entry picked with edit.
 */
@Composable
fun BibliothequeScreen(state: AppState) {
    val scope = rememberCoroutineScope()
    val recent = remember { mutableStateOf(emptyList<LibraryEntry>()) }
    val selected = remember { mutableStateOf<LibraryWork?>(null) }
    val history = remember { mutableStateOf(emptyList<LibraryEntry>()) }
    val editId = remember { mutableStateOf<Int?>(null) }
    val today = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf(emptyList<LibraryWork>()) }
    val favorite = remember { mutableStateOf(false) }
    val year = remember { mutableStateOf("") }
    val rating = remember { mutableStateOf("") }
    val review = remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        try { recent.value = state.api.libraryList(40) } catch (e: Exception) { error.value = friendlyAny(e) }
    }
    // edit(null) resets the form to adding, with "read today" on. An existing entry turns "read
    // today" off so that its year can be shown and changed.
    fun edit(e: LibraryEntry?) {
        editId.value = e?.id; today.value = e == null; favorite.value = e?.isFavorite ?: false
        year.value = e?.readYear?.toString().orEmpty(); rating.value = e?.rating?.toString().orEmpty()
        review.value = e?.review.orEmpty()
    }
    fun open(w: LibraryWork) = scope.launch {
        try {
            // A work with an id is loaded directly. A search hit without one is sent to
            // libraryResolve, which returns the server's version of the work. In both cases the
            // hits and the form are cleared afterwards.
            val (rw, hist) = if (w.id != null) state.api.libraryWork(w.id) else state.api.libraryResolve(w)
            selected.value = rw; history.value = hist; hits.value = emptyList(); edit(null)
        } catch (e: Exception) { error.value = friendlyAny(e) }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PageTitle("Bibliothèque")
        ErrorLine(error.value)
        BmField(query.value, { query.value = it }, placeholder = "Titre, auteur…")
        // The search needs at least two characters after trimming.
        BmButton("Chercher", enabled = query.value.trim().length >= 2) {
            scope.launch {
                try { hits.value = state.api.librarySearch(query.value.trim()) } catch (e: Exception) { error.value = friendlyAny(e) }
            }
        }
        hits.value.forEach { w ->
            Text(listOfNotNull(w.title, w.authors.ifBlank { null }, w.year?.toString()).joinToString(" · "),
                Modifier.clickable { open(w) }.padding(vertical = 4.dp), color = colors.accent, style = BmType.ui)
        }

        val work = selected.value
        if (work != null) {
            SectionTitle(work.title)
            history.value.forEach { e ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(e.line(), Modifier.weight(1f).clickable { edit(e) }, color = colors.text, style = BmType.ui)
                    Text("Supprimer", Modifier.clickable {
                        scope.launch { bibliothequeRefresh(state, e, work, selected, history, editId, today, recent, error) }
                    }, color = colors.muted, style = BmType.small)
                }
            }
            CheckLine("Lu aujourd’hui", today.value) { today.value = !today.value }
            // The year field keeps digits only and at most four, so "20245" becomes "2024".
            if (!today.value) BmField(year.value, { year.value = it.filter(Char::isDigit).take(4) }, placeholder = "Année", keyboard = KeyboardType.Number)
            CheckLine("Coup de cœur", favorite.value) { favorite.value = !favorite.value }
            BmField(rating.value, { rating.value = it }, placeholder = "Note sur 5", keyboard = KeyboardType.Decimal)
            BmField(review.value, { review.value = it }, placeholder = "Quelques mots", singleLine = false, minLines = 3)
            BmButton(if (editId.value == null) "Ajouter" else "Enregistrer", primary = true) {
                scope.launch {
                    try {
                        // A blank or unreadable year and rating become null. The rating accepts a
                        // comma, so "4,5" is sent as 4.5.
                        val y = year.value.toIntOrNull()
                        val r = rating.value.replace(',', '.').toFloatOrNull()
                        val id = editId.value
                        // The month and day are always sent as null. An entry is added for the
                        // work object, or updated by its own id.
                        if (id == null) state.api.libraryAdd(work, today.value, favorite.value, work.mediaType, y, null, null, r, review.value.trim())
                        else state.api.libraryUpdate(id, today.value, favorite.value, work.mediaType, y, null, null, r, review.value.trim())
                        // The history is reloaded only when the work has an id. The recent list is
                        // reloaded in both cases, then the form goes back to adding.
                        work.id?.let { history.value = state.api.libraryWork(it).second }
                        recent.value = state.api.libraryList(40)
                        edit(null)
                    } catch (e: Exception) { error.value = friendlyAny(e) }
                }
            }
        }

        SectionTitle("Récemment")
        if (recent.value.isEmpty()) Lead("Rien pour l’instant.")
        // Tapping a recent entry opens its work, and an entry without a work ignores the tap.
        recent.value.forEach { e -> Text(e.line(), Modifier.clickable { e.work?.let { open(it) } }, color = colors.text, style = BmType.ui) }
    }
}
