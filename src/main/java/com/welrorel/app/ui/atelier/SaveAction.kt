/*
 * Holds the coroutine scope, the app state, the book slug and the MutableState of each editor
 * field, plus the book, chapters, error and busy states, and exposes them as a no-argument
 * callback. Invoking it passes all of them to launchSave in exactly the constructor's order.
 * Because the states themselves are stored rather than their values, the object carries no copy of
 * the form, and what gets saved depends on the state contents when launchSave reads them.
 */
package com.welrorel.app.ui.atelier

import androidx.compose.runtime.MutableState
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Book
import com.welrorel.app.data.Chapter
import com.welrorel.app.data.SourceWork
import kotlinx.coroutines.CoroutineScope

internal class SaveAction(
    private val scope: CoroutineScope,
    private val titleState: MutableState<String>,
    private val synopsisState: MutableState<String>,
    private val genre1State: MutableState<String>,
    private val genre2State: MutableState<String>,
    private val statusState: MutableState<String>,
    private val warningsState: MutableState<Set<String>>,
    private val tagsState: MutableState<String>,
    private val seriesOnState: MutableState<Boolean>,
    private val seriesTitleState: MutableState<String>,
    private val volumeState: MutableState<String>,
    private val appState: AppState,
    private val slug: String,
    private val fanficState: MutableState<Boolean>,
    private val sourcesState: MutableState<List<SourceWork>>,
    private val fandomState: MutableState<String>,
    private val disclaimerState: MutableState<Boolean>,
    private val comingSoonState: MutableState<Boolean>,
    private val promoOkState: MutableState<Boolean>,
    private val bookState: MutableState<Book?>,
    private val chaptersState: MutableState<List<Chapter>>,
    private val errorState: MutableState<String>,
    private val busyState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Arguments are positional, so this order must match launchSave's parameters; swapping two
     * states of the same type, such as titleState and synopsisState, would still compile but save
     * one field's text into the other.
     */
    override fun invoke() = launchSave(
        scope,
        titleState,
        synopsisState,
        genre1State,
        genre2State,
        statusState,
        warningsState,
        tagsState,
        seriesOnState,
        seriesTitleState,
        volumeState,
        appState,
        slug,
        fanficState,
        sourcesState,
        fandomState,
        disclaimerState,
        comingSoonState,
        promoOkState,
        bookState,
        chaptersState,
        errorState,
        busyState
    )
}
