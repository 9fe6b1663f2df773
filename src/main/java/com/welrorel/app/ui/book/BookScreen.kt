/*
 * Shows one book's page and the reviews under it. The first effect loads the detail from the API,
 * then the reading progress, then records a view; it falls back to the copy saved on the device
 * when the detail call fails. Local flags drive the keep-offline and remove flows, each behind a
 * confirmation, and an age gate that remembers which chapter was asked for. The favorite, later
 * and offline state is read from the shared AppState on each recomposition. BookReviewsSection
 * loads its own page of reviews on its own, and updates its local list through the callbacks of
 * the review cards and the compose form.
 */
package com.welrorel.app.ui.book

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrorel.app.R
import com.welrorel.app.data.AppState
import com.welrorel.app.data.BookDetail
import com.welrorel.app.data.BookReview
import com.welrorel.app.data.Progress
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.BookCover
import com.welrorel.app.ui.components.BmChip
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.IconBtn
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.PhotoBackdrop
import com.welrorel.app.ui.components.ReportReasons
import com.welrorel.app.ui.components.ReviewCard
import com.welrorel.app.ui.components.ReviewCompose
import com.welrorel.app.ui.components.ThinBar
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BookScreen(state: AppState, slug: String) {
    // Both are keyed by slug, so opening another book resets them to null and shows the loading
    // box until the new fetch ends.
    var book by remember(slug) { mutableStateOf<BookDetail?>(null) }
    var progress by remember(slug) { mutableStateOf<Progress?>(null) }
    var err by remember { mutableStateOf("") }
    var ageGate by remember { mutableStateOf(false) }
    var gateCh by remember { mutableStateOf(1) }
    val scope = rememberCoroutineScope()
    // Only the book call can reach the catch. Progress and the view record are wrapped in
    // runCatching, so a failure there neither discards a book already fetched nor triggers the
    // offline fallback.
    LaunchedEffect(slug) {
        try {
            book = state.api.book(slug)
            progress = runCatching { state.api.progress(slug) }.getOrNull()
            runCatching { state.api.viewBook(slug) }
        } catch (e: Exception) {
            // Hors réseau : on retombe sur la copie gardée sur l’appareil.
            val saved = state.offline.get(slug)
            // The saved copy is used only when the network fetch fails. With no copy, err is set
            // and the screen below shows the error instead of loading.
            if (saved != null) book = saved else err = friendlyAny(e)
        }
    }
    // Early return from the composable. It shows the spinner while err is blank and the error once
    // the fetch has failed with nothing saved.
    val b = book ?: run {
        if (err.isBlank()) { LoadingBox(); return }
        Column(Modifier.padding(16.dp)) { ErrorLine(err) }
        return
    }
    val book0 = b.book
    // Drafts are dropped here, so every chapter number used below (i + 1) counts only published
    // chapters.
    val chapters = b.chapters.filter { !it.isDraft }
    // These are read from AppState on every recomposition, so the icons follow the shared sets
    // rather than a local copy.
    val fav = state.favorites.contains(slug)
    val later = state.later.contains(slug)
    var report by remember { mutableStateOf(false) }
    var confirmKeep by remember { mutableStateOf(false) }
    var confirmDrop by remember { mutableStateOf(false) }
    var keeping by remember { mutableStateOf(false) }
    var justKept by remember { mutableStateOf(false) }
    var justDropped by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        PhotoBackdrop(book0.coverUrl())
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            BookCover(book = book0, width = 88.dp)
            ErrorLine(err)
            PageTitle(book0.title)
            if (book0.volume != null && book0.seriesTitle != null) {
                Text(
                    "Tome ${book0.volume} · ${book0.seriesTitle}",
                    color = colors.accent, style = BmType.lead,
                    modifier = Modifier.clickable { book0.seriesSlug?.let { state.go(Route.Series(it)) } },
                )
            }
            Text(
                book0.authorName,
                color = colors.accent, style = BmType.ui,
                modifier = Modifier.clickable { book0.authorPseudo?.let { state.go(Route.Profile(it)) } },
            )
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The current fav value is passed in, so the launched call knows which way to
                // toggle. The icon updates once the shared set changes.
                IconBtn(
                    if (fav) R.drawable.ic_heart else R.drawable.ic_heart_off,
                    if (fav) "Retirer le cœur" else "Coup de cœur", selected = fav,
                ) { scope.launch { toggleFavorite(state, slug, fav) } }
                IconBtn(
                    if (later) R.drawable.ic_bookmark else R.drawable.ic_bookmark_off,
                    if (later) "Retiré de à lire" else "À lire plus tard", selected = later,
                ) { scope.launch { toggleLater(state, slug, later) } }
                // Only toggles the local report flag, which shows or hides ReportReasons further
                // down.
                IconBtn(R.drawable.ic_flag, "Signaler", selected = report) { report = !report }
                val kept = state.isKept(slug)
                IconBtn(
                    R.drawable.ic_download,
                    if (kept) "Retirer hors ligne" else "Garder hors ligne", selected = kept,
                ) {
                    // Taps are ignored while a download runs. Otherwise the tap clears the old
                    // error and both done messages, then opens exactly one of the two
                    // confirmations, depending on whether the book is already kept.
                    if (keeping) return@IconBtn
                    err = ""; justKept = false; justDropped = false
                    if (kept) {
                        confirmDrop = true; confirmKeep = false
                    } else {
                        confirmKeep = true; confirmDrop = false
                    }
                }
            }
            // Confirmation avant de télécharger.
            if (confirmKeep) {
                Text(
                    "Garder « ${book0.title} » hors ligne ? Trois livres au plus, un mois sur l’appareil.",
                    color = colors.muted, style = BmType.ui,
                )
                // While keeping is true the buttons are replaced by a progress text, so a second
                // "Garder" cannot start a parallel download.
                if (!keeping) {
                    androidx.compose.foundation.layout.Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        BmButton("Garder", primary = true) {
                            keeping = true
                            // On success the confirmation closes and justKept shows the "C’est
                            // fait." line. On failure the confirmation stays open with the error,
                            // so the user can retry. finally clears keeping in both cases.
                            scope.launch {
                                try {
                                    state.keepBook(slug)
                                    confirmKeep = false
                                    justKept = true
                                } catch (e: Exception) {
                                    err = friendlyAny(e)
                                } finally {
                                    keeping = false
                                }
                            }
                        }
                        BmButton("Annuler") { confirmKeep = false }
                    }
                } else Text("Téléchargement…", color = colors.accent, style = BmType.ui)
            }
            // Retrait : confirmation explicite.
            if (confirmDrop) {
                Text("Retirer « ${book0.title} » de l’appareil ?", color = colors.muted, style = BmType.ui)
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    BmButton("Retirer", primary = true) {
                        // The removal runs synchronously. justKept is cleared so the
                        // kept-confirmation line cannot show next to the removal message.
                        state.dropBook(slug); confirmDrop = false; justDropped = true; justKept = false
                    }
                    BmButton("Annuler") { confirmDrop = false }
                }
            }
            // The "done" variant needs both the fresh keep and a book still kept. Any other kept
            // state shows the plain reminder. Either way the line turns accent when expireSoon is
            // true.
            if (justKept && state.isKept(slug)) {
                // Délai de conservation hors ligne, en accent s’il expire bientôt.
                Text(
                    keepLine(state, slug, true),
                    color = if (state.offline.expireSoon(slug)) colors.accent else colors.muted,
                    style = BmType.small,
                )
            } else if (state.isKept(slug)) {
                Text(
                    keepLine(state, slug, false),
                    color = if (state.offline.expireSoon(slug)) colors.accent else colors.muted,
                    style = BmType.small,
                )
            }
            // Shown only while the book is really absent from the device, so keeping it again
            // hides the message.
            if (justDropped && !state.isKept(slug)) {
                Text("C’est fait. Retiré de l’appareil.", color = colors.muted, style = BmType.small)
            }
            if (report) ReportReasons(state, "book", slug)
            // Les tomes de la saga, le tome courant non cliquable.
            if (b.seriesVolumes.size > 1) {
                Text("Les tomes", color = colors.text, style = BmType.h3)
                b.seriesVolumes.forEach { v ->
                    val here = v.slug == slug
                    val line = (if (v.volume > 0) "Tome ${v.volume} · " else "") + v.title
                    Text(line,
                        color = if (here) colors.muted else colors.accent,
                        style = BmType.body,
                        modifier = if (here) Modifier else Modifier.clickable { state.go(Route.Book(v.slug)) })
                }
                // The link to the saga page needs seriesSlug. Without it only the volume list is
                // shown.
                book0.seriesSlug?.let { ss ->
                    Text("Page de la saga", color = colors.accent, style = BmType.ui,
                        modifier = Modifier.clickable { state.go(Route.Series(ss)) })
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) { book0.tags.forEach { BmChip(it, true) } }
            if (book0.synopsis.isNotBlank()) Text(book0.synopsis, color = colors.text, style = BmType.body)
            // Audience de la fiche, quand le serveur la fournit.
            b.audience?.let { a ->
                Text("Lectures", color = colors.text, style = BmType.h3)
                // Plural "s" is added only above 1: 1 view gives "consultation", 2 give
                // "consultations", and 0 stays singular. The 7-day count is printed without plural
                // handling.
                Text("${a.pageViews} consultation${if (a.pageViews > 1) "s" else ""} de la fiche · ${a.pageViews7d} sur 7 jours",
                    color = colors.muted, style = BmType.small)
                a.chapters.forEach { ch ->
                    val label = ch.title.ifBlank { "Partie ${ch.index}" }
                    Text("$label · ${ch.readers} lecture${if (ch.readers > 1) "s" else ""} (comptes) · ${ch.finished} terminée${if (ch.finished > 1) "s" else ""}",
                        color = colors.muted, style = BmType.small)
                }
            }
            // Reprend au chapitre de la progression, sinon au premier.
            val fromCh = progress?.ch ?: 1
            // The label depends only on whether progress loaded. A failed progress call therefore
            // shows "Lire" and starts at chapter 1.
            BmButton(if (progress != null) "Reprendre" else "Lire", primary = true) {
                // For an adult book not yet accepted, the wanted chapter is stored in gateCh
                // before the gate opens. This lets the accept button open the same chapter the tap
                // asked for.
                if (book0.isAdult && !state.adultOk) { gateCh = fromCh; ageGate = true }
                else state.go(Route.Read(slug, fromCh))
            }
            if (ageGate) {
                Text("Ce texte a l’avertissement Thèmes adultes. Confirmez avoir 18 ans.",
                    color = colors.muted, style = BmType.ui)
                BmButton("J’ai 18 ans", primary = true) {
                    // Opens the chapter whose tap asked for the gate.
                    state.acceptAdult(); ageGate = false; state.go(Route.Read(slug, gateCh))
                }
            }
            // The list is hidden only when there is exactly one published chapter and at most one
            // chapter in total. For example, 1 published plus 1 draft still shows it, and 0
            // chapters shows the heading with no rows.
            if (chapters.size != 1 || b.chapters.size > 1) {
                Text("Parties", color = colors.text, style = BmType.h3)
                chapters.forEachIndexed { i, ch ->
                    val label = ch.title.ifBlank { ch.sectionLabel }
                    // The percentage for published chapter i + 1, computed with the loaded
                    // progress. A value of 1 or more adds the check mark, and the same value fills
                    // the bar below.
                    val cpct = state.chapterPct(slug, i + 1, progress)
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clickable {
                                // The same gate as the main button, but it stores this row's
                                // chapter number instead of the resume chapter.
                                if (book0.isAdult && !state.adultOk) { gateCh = i + 1; ageGate = true }
                                else state.go(Route.Read(slug, i + 1))
                            }
                            .padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text((if (cpct >= 1) "✓  " else "") + label,
                                color = colors.text, style = BmType.body, modifier = Modifier.weight(1f))
                            // The reading time is hidden when it is 0 or below.
                            if (ch.readMinutes > 0) {
                                Text("${ch.readMinutes} min", color = colors.muted, style = BmType.small)
                            }
                        }
                        ThinBar(cpct)
                    }
                }
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
            BookReviewsSection(state, slug)
        }
    }
}

/** Ligne de délai affichée dans la fiche hors ligne (confirmation ou rappel). */
private fun keepLine(state: AppState, slug: String, done: Boolean): String {
    // With no saved date the line shows "—". With no expiry hint it reduces to "Gardé hors ligne
    // jusqu’au <date>.", and done adds the leading "C’est fait. ".
    val until = state.offline.savedUntil(slug) ?: "—"
    val left = state.offline.expireHint(slug)
    val head = if (done) "C’est fait. " else ""
    return if (left != null) "$head$left. Gardé hors ligne jusqu’au $until."
    else "${head}Gardé hors ligne jusqu’au $until."
}

/** Avis sur un livre, sous les chapitres. Son propre avis en tête (relu et retouchable),
 *  sinon le formulaire pour en écrire un, puis les avis des autres. */
@Composable
private fun BookReviewsSection(state: AppState, slug: String) {
    // Keyed by slug, so another book clears the list, the user's own review and the loaded flag
    // before its own fetch.
    var data by remember(slug) { mutableStateOf<List<BookReview>>(emptyList()) }
    var mine by remember(slug) { mutableStateOf<BookReview?>(null) }
    var loaded by remember(slug) { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    // One fetch fills both the others' list and the user's own review. On failure the error is
    // shown only for a book not kept offline, and loaded is set either way so the section still
    // renders.
    LaunchedEffect(slug) {
        try {
            val page = state.api.reviewsForBook(slug)
            data = page.items; mine = page.mine; loaded = true
        } catch (e: Exception) {
            if (!state.isKept(slug)) err = friendlyAny(e)
            loaded = true
        }
    }
    // Nothing is drawn, not even the heading, until the first fetch attempt ends.
    if (!loaded) return
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Avis", color = colors.text, style = BmType.h3)
        ErrorLine(err)
        // A stable local copy lets the null check smart-cast. The callbacks below also match on
        // its id, even after mine changes.
        val mineNow = mine
        if (mineNow != null) {
            // On a déjà donné son avis : on le relit, et on peut le retoucher ou le retirer.
            ReviewCard(state, mineNow, false, true, onUpdate = {
                mine = it
                data = if (it == null) data.filterNot { r -> r.id == mineNow.id }
                       else data.map { r -> if (r.id == mineNow.id) it else r }
            })
        } else if (state.netMessage.isNullOrBlank()) {
            ReviewCompose(state, slug) {
                mine = it
                // A new review goes first, and any older entry with the same id is removed so it
                // is never listed twice.
                data = listOf(it) + data.filterNot { r -> r.id == it.id }
            }
        }
        // The user's own entry is skipped here because it is already shown above through mine.
        data.filter { !it.mine }.forEach { r ->
            ReviewCard(state, r, false, false, onUpdate = {
                data = if (it == null) data.filterNot { x -> x.id == r.id }
                       else data.map { x -> if (x.id == r.id) it else x }
            })
        }
        // all() is true on an empty list, so the empty note shows when there are no reviews from
        // others, no own review, no error and no network message.
        if (data.all { it.mine } && mineNow == null && err.isBlank()
            && state.netMessage.isNullOrBlank()) {
            Lead("Pas encore d’avis sur ce livre.")
        }
    }
}
