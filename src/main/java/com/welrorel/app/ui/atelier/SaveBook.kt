/*
 * Sends the book editor's form to the server and syncs the screen with the reply. Field values are
 * read from their states, trimmed or defaulted, and passed to saveBookMeta; the returned book and
 * chapter list replace the local ones, then fillFrom rewrites the form fields from the saved book.
 * A caught exception becomes a message, and the busy flag is set to false after either outcome.
 */
package com.welrorel.app.ui.atelier

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Book
import com.welrorel.app.data.Chapter
import com.welrorel.app.data.SourceWork
import com.welrorel.app.data.friendlyAny

/** Enregistre les métadonnées, puis met à jour le livre, les chapitres et le formulaire avec la réponse. */
internal suspend fun saveBook(
    appState: AppState,
    slug: String,
    titleState: MutableState<String>,
    synopsisState: MutableState<String>,
    genre1State: MutableState<String>,
    genre2State: MutableState<String>,
    statusState: MutableState<String>,
    warningsState: MutableState<Set<String>>,
    tagsState: MutableState<String>,
    seriesOnState: MutableState<Boolean>,
    seriesTitleState: MutableState<String>,
    volumeState: MutableState<String>,
    fanficState: MutableState<Boolean>,
    sourcesState: MutableState<List<SourceWork>>,
    fandomState: MutableState<String>,
    disclaimerState: MutableState<Boolean>,
    comingSoonState: MutableState<Boolean>,
    promoOkState: MutableState<Boolean>,
    bookState: MutableState<Book?>,
    chaptersState: MutableState<List<Chapter>>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        val api = appState.api
        val sources = readSources(sourcesState)
        // Titles are joined with a middle dot, e.g. titles A and B give "A · B"; an empty list
        // gives an empty string.
        val sourcesText = sources.joinToString(" · ") { it.title }
        // Source titles override the typed fandom; the trimmed fandom field is used only with no
        // sources or a single blank title, since two titles always leave the dot.
        val fandom = if (sourcesText.isBlank()) {
            readFandom(fandomState).trim()
        } else {
            sourcesText
        }
        // Volume falls back to 1 for text that is not an integer, e.g. "" or "2a"; title, synopsis
        // and series title are trimmed, tags are sent as read, and the warnings set becomes a
        // list.
        val result = api.saveBookMeta(
            slug = slug,
            title = readTitle(titleState).trim(),
            synopsis = readSynopsis(synopsisState).trim(),
            genre = readGenre1(genre1State),
            genre2 = readGenre2(genre2State),
            status = readStatus(statusState),
            warnings = readWarnings(warningsState).toList(),
            tags = readTags(tagsState),
            seriesOn = readSeriesOn(seriesOnState),
            seriesTitle = readSeriesTitle(seriesTitleState).trim(),
            volume = readVolume(volumeState).toIntOrNull() ?: 1,
            fanfic = readFanfic(fanficState),
            fandom = fandom,
            disclaimer = readDisclaimer(disclaimerState),
            comingSoon = readComingSoon(comingSoonState),
            promoOk = readPromoOk(promoOkState),
            sources = sources
        )
        // result.first is the saved book and result.second its chapters; both are written before
        // the form is refilled.
        writeBook(bookState, result.first)
        writeChapters(chaptersState, result.second)
        // Refilling from the returned book makes the form show the values as the server sent them
        // back, not as typed.
        fillFrom(
            titleState = titleState,
            synopsisState = synopsisState,
            genre1State = genre1State,
            genre2State = genre2State,
            statusState = statusState,
            tagsState = tagsState,
            warningsState = warningsState,
            seriesOnState = seriesOnState,
            seriesTitleState = seriesTitleState,
            volumeState = volumeState,
            fanficState = fanficState,
            fandomState = fandomState,
            sourcesState = sourcesState,
            disclaimerState = disclaimerState,
            comingSoonState = comingSoonState,
            promoOkState = promoOkState,
            book = result.first
        )
    } catch (e: Exception) {
        // When saveBookMeta throws, book, chapters and form keep their values; unlike the move
        // functions, nothing here clears the error on success.
        writeError(errorState, friendlyAny(e))
    }
    // Outside the try, so it runs after success or any caught Exception; this function only ever
    // sets the flag to false.
    writeBusy(busyState, false)
}
