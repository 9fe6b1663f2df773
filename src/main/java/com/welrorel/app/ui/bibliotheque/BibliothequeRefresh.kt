/*
 * Deletes a library entry through the API, then reloads the selected work, its history and the
 * recent list into Compose state.
 */
package com.welrorel.app.ui.bibliotheque

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.LibraryEntry
import com.welrorel.app.data.LibraryWork
import com.welrorel.app.data.friendlyAny

/** Supprime l'entrée, puis recharge l'œuvre sélectionnée et la liste récente. */
suspend fun bibliothequeRefresh(
    state: AppState,
    entry: LibraryEntry,
    work: LibraryWork,
    selected: MutableState<LibraryWork?>,
    history: MutableState<List<LibraryEntry>>,
    editId: MutableState<Int?>,
    today: MutableState<Boolean>,
    recent: MutableState<List<LibraryEntry>>,
    error: MutableState<String>,
) {
    try {
        // Deletion runs first so the reloads below no longer see the entry; if it throws, nothing
        // is reloaded.
        state.api.libraryDelete(entry.id)
        // A work without an id skips the work reload and the edit reset.
        work.id?.let { id ->
            val (w, hist) = state.api.libraryWork(id)
            selected.value = w
            history.value = hist
            // L'entrée supprimée était en cours d'édition : on quitte l'édition
            if (editId.value == entry.id) {
                editId.value = null
                today.value = true
            }
        }
        recent.value = state.api.libraryList(40)
    } catch (e: Exception) {
        // A failing step stops the rest, and values already set stay as they are.
        error.value = e.friendlyAny()
    }
}
