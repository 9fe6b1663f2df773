/*
 * A book's editor and its manuscript reader. The editor loads the manuscript, edits its metadata
 * through SaveAction (saveBook), edits one chapter at a time (positioned on chapterId when the
 * route gives one), adds, moves and deletes chapters, and uploads a cover picked on the device
 * through CoverPickedAction. The form's fields are plain state holders, read and written by the
 * small helpers below that saveBook and the move functions call.
 */
package com.welrorel.app.ui.atelier

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.Book
import com.welrorel.app.data.Chapter
import com.welrorel.app.data.SourceWork
import com.welrorel.app.data.allowedGenres
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.CheckLine
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.SectionTitle
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each reader returns the state's current value and each writer replaces it, with no check or
 * conversion. A writer called outside the main thread still writes straight into Compose state.
 */
internal fun <T> readTitle(s: MutableState<T>): T = s.value
internal fun <T> readSynopsis(s: MutableState<T>): T = s.value
internal fun <T> readGenre1(s: MutableState<T>): T = s.value
internal fun <T> readGenre2(s: MutableState<T>): T = s.value
internal fun <T> readStatus(s: MutableState<T>): T = s.value
internal fun <T> readWarnings(s: MutableState<T>): T = s.value
internal fun <T> readTags(s: MutableState<T>): T = s.value
internal fun <T> readSeriesOn(s: MutableState<T>): T = s.value
internal fun <T> readSeriesTitle(s: MutableState<T>): T = s.value
internal fun <T> readVolume(s: MutableState<T>): T = s.value
internal fun <T> readFanfic(s: MutableState<T>): T = s.value
internal fun <T> readSources(s: MutableState<T>): T = s.value
internal fun <T> readFandom(s: MutableState<T>): T = s.value
internal fun <T> readDisclaimer(s: MutableState<T>): T = s.value
internal fun <T> readComingSoon(s: MutableState<T>): T = s.value
internal fun <T> readPromoOk(s: MutableState<T>): T = s.value
internal fun writeBook(s: MutableState<Book?>, v: Book) { s.value = v }
internal fun <T> writeChapters(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> writeError(s: MutableState<T>, v: T) { s.value = v }
internal fun <T> writeBusy(s: MutableState<T>, v: T) { s.value = v }

/** Fills the metadata form from a book as the server holds it. */
internal fun fillFrom(
    titleState: MutableState<String>, synopsisState: MutableState<String>,
    genre1State: MutableState<String>, genre2State: MutableState<String>,
    statusState: MutableState<String>, tagsState: MutableState<String>,
    warningsState: MutableState<Set<String>>, seriesOnState: MutableState<Boolean>,
    seriesTitleState: MutableState<String>, volumeState: MutableState<String>,
    fanficState: MutableState<Boolean>, fandomState: MutableState<String>,
    sourcesState: MutableState<List<SourceWork>>, disclaimerState: MutableState<Boolean>,
    comingSoonState: MutableState<Boolean>, promoOkState: MutableState<Boolean>,
    book: Book,
) {
    // Only the first two genres reach the form, so ["Romance"] gives genre1 "Romance" and genre2
    // "". A third genre is dropped. The tags become one comma-separated string, a missing volume
    // shows as "1", and the series checkbox is on exactly when the book has a series title. The
    // parameter order puts tags before warnings, which differs from launchSave, so positional
    // calls must follow each signature.
    titleState.value = book.title
    synopsisState.value = book.synopsis
    genre1State.value = book.genres.getOrElse(0) { "" }
    genre2State.value = book.genres.getOrElse(1) { "" }
    statusState.value = book.status
    tagsState.value = book.tags.joinToString(", ")
    warningsState.value = book.warningKeys.toSet()
    seriesOnState.value = book.seriesTitle != null
    seriesTitleState.value = book.seriesTitle.orEmpty()
    volumeState.value = (book.volume ?: 1).toString()
    fanficState.value = book.isFanfic
    fandomState.value = book.fandom.orEmpty()
    sourcesState.value = book.sources
    disclaimerState.value = book.fanficDisclaimer
    comingSoonState.value = book.comingSoon
    promoOkState.value = book.promoOk
}

/**
 * Parameters come in a different order from fillFrom: warnings comes before tags, and appState and
 * slug sit between volume and fanfic.
 */
internal fun launchSave(
    scope: CoroutineScope,
    titleState: MutableState<String>, synopsisState: MutableState<String>,
    genre1State: MutableState<String>, genre2State: MutableState<String>,
    statusState: MutableState<String>, warningsState: MutableState<Set<String>>,
    tagsState: MutableState<String>, seriesOnState: MutableState<Boolean>,
    seriesTitleState: MutableState<String>, volumeState: MutableState<String>,
    appState: AppState, slug: String,
    fanficState: MutableState<Boolean>, sourcesState: MutableState<List<SourceWork>>,
    fandomState: MutableState<String>, disclaimerState: MutableState<Boolean>,
    comingSoonState: MutableState<Boolean>, promoOkState: MutableState<Boolean>,
    bookState: MutableState<Book?>, chaptersState: MutableState<List<Chapter>>,
    errorState: MutableState<String>, busyState: MutableState<Boolean>,
) {
    // busy and error are set before the coroutine starts, so the save button turns disabled on the
    // next frame. Nothing in this function sets busy back to false; that is left to saveBook.
    busyState.value = true
    errorState.value = ""
    scope.launch {
        saveBook(appState, slug, titleState, synopsisState, genre1State, genre2State, statusState,
            warningsState, tagsState, seriesOnState, seriesTitleState, volumeState, fanficState,
            sourcesState, fandomState, disclaimerState, comingSoonState, promoOkState, bookState,
            chaptersState, errorState, busyState)
    }
}

/** A chapter's move action lifts it one place; a chapter without an id is not on the server yet. */
internal fun launchChapterMove(
    scope: CoroutineScope, appState: AppState, slug: String, chapterId: Int?,
    chaptersState: MutableState<List<Chapter>>, errorState: MutableState<String>,
) {
    // A chapter without an id returns at once, with no coroutine and no error message.
    if (chapterId == null) return
    scope.launch { moveChapterUp(appState, slug, chapterId, chaptersState, errorState) }
}

/** Uploads the picked image as the book's cover and shows the cover URL the server returns. */
internal fun onCoverPicked(
    scope: CoroutineScope, uploadingState: MutableState<Boolean>, context: Context,
    appState: AppState, slug: String, coverUrlState: MutableState<String>,
    errorState: MutableState<String>, uri: Uri?,
) {
    // A null uri (the picker closed without a choice) leaves the uploading flag untouched.
    if (uri == null) return
    uploadingState.value = true
    scope.launch {
        try {
            // The manuscript is fetched again so that CoverUpload gets the server's current book.
            // The book and chapters states below are local to this call; only the cover URL read
            // from them afterwards reaches the screen.
            val current = appState.api.manuscript(slug).first
            val book = mutableStateOf(current)
            val chapters = mutableStateOf(emptyList<Chapter>())
            CoverUpload(context, uri, appState, slug, current, book, chapters, errorState).upload()
            coverUrlState.value = book.value.cover.orEmpty()
        } catch (e: Exception) {
            errorState.value = friendlyAny(e)
        }
        // This line runs after both success and a caught failure, so the picker button comes back
        // either way.
        uploadingState.value = false
    }
}

/**
 * Every field is its own remembered state, shared with fillFrom, launchSave and the actions by
 * reference. The load in LaunchedEffect(slug) overwrites them once the manuscript arrives. editing
 * starts from the route's chapterId.
 */
@Composable
fun EditorScreen(state: AppState, slug: String, chapterId: Int?) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val title = remember { mutableStateOf("") }
    val synopsis = remember { mutableStateOf("") }
    val genre1 = remember { mutableStateOf("") }
    val genre2 = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val warnings = remember { mutableStateOf(emptySet<String>()) }
    val tags = remember { mutableStateOf("") }
    val seriesOn = remember { mutableStateOf(false) }
    val seriesTitle = remember { mutableStateOf("") }
    val volume = remember { mutableStateOf("1") }
    val fanfic = remember { mutableStateOf(false) }
    val sources = remember { mutableStateOf(emptyList<SourceWork>()) }
    val fandom = remember { mutableStateOf("") }
    val disclaimer = remember { mutableStateOf(false) }
    val comingSoon = remember { mutableStateOf(false) }
    val promoOk = remember { mutableStateOf(false) }
    val book = remember { mutableStateOf<Book?>(null) }
    val chapters = remember { mutableStateOf(emptyList<Chapter>()) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val coverUrl = remember { mutableStateOf("") }
    val uploading = remember { mutableStateOf(false) }
    // The chapter being edited: its id (null for a new one), title and text.
    val editing = remember { mutableStateOf(chapterId) }
    val chTitle = remember { mutableStateOf("") }
    val chBody = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }

    // Passing null clears the chapter form and sets editing to null, which makes the next save
    // create a new chapter.
    fun openChapter(c: Chapter?) {
        editing.value = c?.id; chTitle.value = c?.title.orEmpty(); chBody.value = c?.body.orEmpty()
    }

    LaunchedEffect(slug) {
        try {
            val (b, list) = state.api.manuscript(slug)
            book.value = b; chapters.value = list; coverUrl.value = b.cover.orEmpty()
            fillFrom(title, synopsis, genre1, genre2, status, tags, warnings, seriesOn, seriesTitle,
                volume, fanfic, fandom, sources, disclaimer, comingSoon, promoOk, b)
            // When chapterId is null or is not among the loaded chapters, openChapter(null) resets
            // editing. The form then starts a new chapter instead of keeping an unknown id.
            openChapter(list.firstOrNull { it.id == chapterId })
        } catch (e: Exception) { error.value = friendlyAny(e) }
    }
    // The launcher is registered before the early return below, so it exists on every composition.
    // GetContent hands the picked Uri, or null when the user cancels, to the callback.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(),
        CoverPickedAction(scope, uploading, ctx, state, slug, coverUrl, error))
    val b = book.value
    // The loading box shows only while no book has arrived and no error is set. After a failed
    // load the form still appears with its empty defaults and the title "Éditeur".
    if (b == null && error.value.isBlank()) { LoadingBox(); return }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BmButton("Retour", ghost = true) { state.back() }
            BmButton("Lire le manuscrit", ghost = true) { state.go(Route.Manuscript(slug)) }
        }
        PageTitle(b?.title ?: "Éditeur")
        ErrorLine(error.value)
        if (notice.value.isNotBlank()) Text(notice.value, color = colors.accent, style = BmType.ui)

        SectionTitle("Chapitres")
        chapters.value.forEach { c ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tapping a row loads that chapter into the form, and the row matching editing is
                // drawn in the accent colour.
                Text("${c.position}. ${c.title}", Modifier.weight(1f).clickable { openChapter(c) },
                    color = if (c.id == editing.value) colors.accent else colors.text, style = BmType.ui)
                Text("↑", Modifier.clickable(onClick = ChapterMoveAction(scope, state, slug, c.id, chapters, error)), color = colors.muted)
                // Chapters without an id ignore taps on the arrows and the cross.
                Text("↓", Modifier.clickable { c.id?.let { id -> scope.launch { moveChapterDown(state, slug, id, chapters, error) } } }, color = colors.muted)
                // The delete action runs on the first tap, with no confirmation. The server's
                // reply replaces both the book and the chapter list. If the deleted chapter was
                // open, the form falls back to a new chapter.
                Text("×", Modifier.clickable {
                    c.id?.let { id -> scope.launch {
                        try {
                            val (nb, list) = state.api.deleteChapter(slug, id)
                            book.value = nb; chapters.value = list
                            if (editing.value == id) openChapter(null)
                        } catch (e: Exception) { error.value = friendlyAny(e) }
                    } }
                }, color = colors.muted)
            }
        }
        BmButton("Nouveau chapitre", ghost = true) { openChapter(null) }
        BmField(chTitle.value, { chTitle.value = it }, label = "Titre du chapitre")
        BmField(chBody.value, { chBody.value = it }, label = "Texte", singleLine = false, minLines = 8)
        // The save stays disabled for a blank chapter title. The title is trimmed before sending,
        // but the body is sent as typed.
        BmButton("Enregistrer le chapitre", primary = true, enabled = chTitle.value.isNotBlank()) {
            scope.launch {
                try {
                    val (nb, list) = withContext(Dispatchers.IO) {
                        // editing.value is read when the IO block runs, so a null id asks the
                        // server for a new chapter. The kind "chapter" and the state "publish" are
                        // always sent, and the last argument is always null.
                        state.api.saveChapter(slug, chTitle.value.trim(), chBody.value, "chapter", "publish", editing.value, null)
                    }
                    book.value = nb; chapters.value = list
                    // After a creation, the new chapter's id is taken from the last chapter in the
                    // returned list. Later saves then update it instead of creating it again. This
                    // relies on the server listing the new chapter last.
                    if (editing.value == null) editing.value = list.lastOrNull()?.id
                    notice.value = "Chapitre enregistré."
                } catch (e: Exception) { error.value = friendlyAny(e) }
            }
        }

        SectionTitle("Couverture")
        if (coverUrl.value.isNotBlank()) Lead(coverUrl.value)
        BmButton(if (uploading.value) "Envoi…" else "Choisir une image", enabled = !uploading.value) { picker.launch("image/*") }

        SectionTitle("Fiche")
        BmField(title.value, { title.value = it }, label = "Titre")
        BmField(synopsis.value, { synopsis.value = it }, label = "Présentation", singleLine = false, minLines = 4)
        // The server's genres are used when there are any, otherwise the built-in list from
        // allowedGenres. GenreChips writes the choice into genre1 and genre2.
        val chips = GenreChips(state.extras.genres.ifEmpty { allowedGenres() }, genre1, genre2)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { with(chips) { Content() } }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The status choices come only from the server's statuses map. When that map is empty,
            // no status can be picked here.
            state.extras.statuses.forEach { (key, label) ->
                Text(label, Modifier.clickable { status.value = key }.padding(4.dp),
                    color = if (status.value == key) colors.accent else colors.muted, style = BmType.ui)
            }
        }
        state.extras.warnings.forEach { (key, label) ->
            CheckLine(label, key in warnings.value) {
                // Each tap toggles the key in the set: it is removed when present and added when
                // absent.
                warnings.value = if (key in warnings.value) warnings.value - key else warnings.value + key
            }
        }
        BmField(tags.value, { tags.value = it }, label = "Mots-clés")
        CheckLine("C’est une suite", seriesOn.value) { seriesOn.value = !seriesOn.value }
        // Hiding the series fields does not clear seriesTitle or volume, and the same holds for
        // the fan-fiction fields below.
        if (seriesOn.value) {
            BmField(seriesTitle.value, { seriesTitle.value = it }, label = "Titre de la saga")
            // Only digits are kept, so typing "12b" leaves "12".
            BmField(volume.value, { volume.value = it.filter(Char::isDigit) }, label = "Tome")
        }
        CheckLine("Fanfiction", fanfic.value) { fanfic.value = !fanfic.value }
        if (fanfic.value) {
            BmField(fandom.value, { fandom.value = it }, label = "Univers")
            CheckLine("Œuvre de fan, non officielle", disclaimer.value) { disclaimer.value = !disclaimer.value }
        }
        CheckLine("Bientôt", comingSoon.value) { comingSoon.value = !comingSoon.value }
        CheckLine("Promotion autorisée", promoOk.value) { promoOk.value = !promoOk.value }
        // The button stays disabled while busy is true, which launchSave sets before saving.
        BmButton("Enregistrer la fiche", primary = true, enabled = !busy.value, onClick = SaveAction(
            scope, title, synopsis, genre1, genre2, status, warnings, tags, seriesOn, seriesTitle, volume,
            state, slug, fanfic, sources, fandom, disclaimer, comingSoon, promoOk, book, chapters, error, busy,
        ))
    }
}

/** Reads one's own manuscript chapter by chapter, with a way to the editor. */
@Composable
fun ManuscriptScreen(state: AppState, slug: String) {
    // index is a position in the loaded list, starting at the first chapter.
    val book = remember { mutableStateOf<Book?>(null) }
    val chapters = remember { mutableStateOf(emptyList<Chapter>()) }
    val index = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf("") }
    LaunchedEffect(slug) {
        try {
            val (b, list) = state.api.manuscript(slug)
            book.value = b; chapters.value = list
        } catch (e: Exception) { error.value = friendlyAny(e) }
    }
    val b = book.value
    if (b == null && error.value.isBlank()) { LoadingBox(); return }
    val list = chapters.value
    // getOrNull returns null for an empty list, which shows the "no chapter" text instead of
    // failing.
    val c = list.getOrNull(index.value)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        PageTitle(b?.title.orEmpty())
        ErrorLine(error.value)
        // The editor opens on the chapter being read. With no chapter the id is null, which opens
        // a new chapter.
        BmButton("Modifier", primary = true) { state.go(Route.Editor(slug, c?.id)) }
        if (c == null) Lead("Aucun chapitre pour l’instant.")
        else {
            Text(c.title, color = colors.text, style = BmType.h3)
            Text(c.body, color = colors.text, style = BmType.body)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BmButton("Précédent", enabled = index.value > 0) { index.value-- }
                // With three chapters, index runs from 0 to 2: "Précédent" is disabled at 0 and
                // "Suivant" at 2.
                BmButton("Suivant", enabled = index.value < list.size - 1) { index.value++ }
            }
        }
    }
}
