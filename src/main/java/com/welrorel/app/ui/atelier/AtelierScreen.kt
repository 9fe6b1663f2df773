/*
 * Builds the author's workspace screen. A single effect loads statistics, communiqués and the
 * author's public books, and it fetches the public page of each book that still lacks a cover, all
 * at the same time. The screen then shows one of four tabs chosen by a string key. Posting or
 * removing a communiqué updates the shown list in place. Helper composables draw the statistics
 * sections. padViewDays turns the sparse daily view counts into a 30-day series, and withPublic
 * overlays a public book's cover and status on a workspace book.
 */
package com.welrorel.app.ui.atelier

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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

import com.welrorel.app.data.AppState
import com.welrorel.app.data.AtelierBook
import com.welrorel.app.data.AtelierData
import com.welrorel.app.data.Book
import com.welrorel.app.data.ChapterReadRow
import com.welrorel.app.data.Communique
import com.welrorel.app.data.RetentionRow
import com.welrorel.app.data.ViewDay
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.CheckLine
import com.welrorel.app.ui.components.CoverThumb
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.SectionTitle
import com.welrorel.app.ui.components.TextNav
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

import java.util.Calendar

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun AtelierScreen(state: AppState) {
    // Stays null until the statistics call succeeds. Together with error, it decides whether the
    // loading box is shown.
    var data by remember { mutableStateOf<AtelierData?>(null) }
    // Holds the tab key. "stats", "prog" and "coms" have their own branches, and every other
    // value, including the default "ecrits", falls to the book list.
    var tab by remember { mutableStateOf("ecrits") }
    var coms by remember { mutableStateOf<List<Communique>>(emptyList()) }
    var comBody by remember { mutableStateOf("") }
    var hideFinished by remember { mutableStateOf(false) }
    // Livres publics de l'auteur, indexés par slug.
    var written by remember { mutableStateOf<Map<String, Book>>(emptyMap()) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once each time the screen enters composition. Only a failure of
    // stats() reaches the catch. The communiqué and profile calls fall back to empty results
    // instead.
    LaunchedEffect(Unit) {
        try {
            data = state.api.stats()
            coms = runCatching { state.api.communiques() }.getOrDefault(emptyList())
            // With no signed-in user or no pseudo, the profile is not requested and the map stays
            // empty.
            val mineMap = state.user?.pseudo?.let { pseudo ->
                runCatching { state.api.profile(pseudo).written.associateBy { it.slug } }
                    .getOrDefault(emptyMap())
            } ?: emptyMap()
            // Mutable copy that the cover fetches below write into before it is published as
            // written.
            val mine = mineMap.toMutableMap()
            // Livres encore sans couverture : on complète depuis leur fiche publique.
            val missing = data?.books.orEmpty()
                .filter { b -> (mine[b.slug]?.cover ?: b.cover).isNullOrBlank() }
            // coroutineScope suspends until every launched fetch finishes, so written is assigned
            // once, after all covers are in. A failed fetch leaves that book's entry as it was.
            coroutineScope {
                missing.forEach { b ->
                    launch {
                        runCatching { state.api.book(b.slug) }.onSuccess { mine[b.slug] = it.book }
                    }
                }
            }
            // data was already set above, so the book list can show before this map arrives. It
            // then recomposes with the covers.
            written = mine
        } catch (e: Exception) { error = e.friendlyAny() }
    }

    val d = data
    // The loading box shows only while there is neither data nor an error. After a failed load,
    // the title, tabs and error line still render, and each tab shows its empty message.
    if (d == null && error.isBlank()) {
        LoadingBox()
        return
    }
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageTitle("Atelier")
        d?.pulse?.let {
            Lead("Parties ${it.parts} · publiées ${it.published} · brouillons ${it.drafts} · programmées ${it.scheduled}")
        }
        TextNav(
            listOf(
                "ecrits" to "Écrits",
                "stats" to "Statistiques",
                "prog" to "Programmation",
                "coms" to "Communiqués",
            ),
            tab,
            { tab = it },
        )
        ErrorLine(error)
        when (tab) {
            "stats" -> d?.let {
                Text("${it.wordsWritten} mots écrits", color = colors.text, style = BmType.body)
                Text("${it.wordsRead} mots lus", color = colors.text, style = BmType.body)
                Text("${it.wordsByOthers} mots lus par d’autres", color = colors.text, style = BmType.body)
                ViewsChart(it.views)
                PageViewsBlock(it.books)
                ChapterReadsBlock(it.chapterReads)
                RetentionBlock(it.retention)
            } ?: Lead("Rien à afficher.")
            "prog" -> {
                // Null data and an empty list both lead to the "nothing scheduled" message.
                val sched = d?.scheduled
                if (sched.isNullOrEmpty()) Lead("Aucune partie programmée.")
                else sched.forEach { p ->
                    Column(Modifier.clickable { state.go(Route.Editor(p.slug, p.id)) }.padding(vertical = 8.dp)) {
                        Text(p.title.ifBlank { "Partie" }, color = colors.text, style = BmType.body)
                        // take(10) keeps the first ten characters of publishAt, which is the date
                        // part of an ISO-style timestamp.
                        Text("${p.bookTitle} · ${p.publishAt.take(10)}", color = colors.muted, style = BmType.small)
                    }
                }
            }
            "coms" -> {
                Lead("Texte brut, 2 000 caractères. Visible sur le profil, notification aux abonnés.")
                BmField(
                    comBody,
                    { if (it.length <= 2000) comBody = it },
                    "Un communiqué",
                    singleLine = false,
                    minLines = 4,
                )
                // The button stays disabled for blank text. The body is trimmed before it is sent.
                BmButton("Publier", Modifier, true, enabled = comBody.isNotBlank(), onClick = {
                    scope.launch {
                        error = ""
                        try {
                            val saved = state.api.postCommunique(comBody.trim())
                            // The server answers with the whole list, newest first, so it replaces the
                            // shown one without refetching.
                            coms = saved
                            // Cleared only after a successful post, so a failed post keeps the
                            // text for another try.
                            comBody = ""
                        } catch (e: Exception) {
                            error = e.friendlyAny()
                        }
                    }
                })
                if (coms.isEmpty()) Lead("Aucun communiqué.")
                coms.forEach { c ->
                    Column(Modifier.padding(vertical = 8.dp), Arrangement.spacedBy(4.dp)) {
                        Text(c.body, color = colors.text, style = BmType.body)
                        Text(c.createdAt.take(10), color = colors.muted, style = BmType.small)
                        Text("Retirer", modifier = Modifier.clickable {
                            scope.launch {
                                try {
                                    state.api.deleteCommunique(c.id)
                                    // Removed locally only after the server call returns. On
                                    // failure the item stays and the error line is filled.
                                    coms = coms.filterNot { x -> x.id == c.id }
                                } catch (e: Exception) {
                                    error = e.friendlyAny()
                                }
                            }
                        }, color = colors.accent, style = BmType.small)
                    }
                }
            }
            else -> {
                // Livres de l'atelier, enrichis des couvertures + statuts publics.
                val books = d?.books?.map { b -> written[b.slug]?.let { w -> b.withPublic(w) } ?: b }.orEmpty()
                // When hideFinished is off, every book passes the filter.
                val list = books.filter { !hideFinished || !it.finished }
                CheckLine("Masquer les livres finis", hideFinished) { hideFinished = !hideFinished }
                // Tests the unfiltered list, so "no books" and "all books finished" give different
                // messages.
                if (d?.books.isNullOrEmpty()) {
                    Lead("Aucun livre pour l’instant. Passez par Publier.")
                } else if (list.isEmpty()) {
                    Lead("Tous vos livres sont terminés.")
                }
                list.forEach { b ->
                    Row(
                        Modifier.clickable { state.go(Route.Manuscript(b.slug)) }.padding(vertical = 8.dp),
                        Arrangement.spacedBy(12.dp),
                        Alignment.Top,
                    ) {
                        CoverThumb(b.cover, b.coverPaper, b.coverInk, b.title)
                        Column(Modifier.weight(1f), Arrangement.spacedBy(4.dp)) {
                            Text(b.title, color = colors.text, style = BmType.body)
                            // The scheduled-word suffix appears only for a positive count.
                            val sched = if (b.wordsScheduled > 0) " (+${b.wordsScheduled} programmés)" else ""
                            Text("${b.chapters} parties · ${b.wordsPublished} mots$sched", color = colors.muted, style = BmType.small)
                        }
                    }
                }
            }
        }
    }
}

/** Histogramme des vues lecteurs sur 30 jours (jours sans vue à une barre plate). */
@Composable
private fun ViewsChart(views: List<ViewDay>) {
    // Recomputed when views changes. The 30-day window also depends on the current date when it
    // runs.
    val days = remember(views) { padViewDays(views) }
    val total = days.sumOf { it.count }
    SectionTitle("Vues, 30 jours")
    // With zero total views, no bars are drawn at all.
    if (total < 1) {
        Lead("Pas encore de vues de lecteurs.")
        return
    }
    // Keeps the divisor at one or more, so the height formula below never divides by zero.
    val maxCount = days.maxOf { it.count }.coerceAtLeast(1)
    Row(Modifier.fillMaxWidth().height(88.dp), Arrangement.spacedBy(2.dp), Alignment.Bottom) {
        days.forEach { d ->
            val h = if (d.count < 1) 3.dp else (8 + d.count * 72 / maxCount).dp
            val color = if (d.count > 0) colors.accent else colors.line
            Box(Modifier.weight(1f).height(h).background(color))
        }
    }
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Text(chartDay(days.first().day), color = colors.muted, style = BmType.small)
        // Adds the French plural "s" only when the total is above one.
        Text("$total vue" + if (total > 1) "s" else "", color = colors.muted, style = BmType.small)
        Text(chartDay(days.last().day), color = colors.muted, style = BmType.small)
    }
}

/** Compteurs de consultation de vos fiches livres. */
@Composable
private fun PageViewsBlock(books: List<AtelierBook>) {
    SectionTitle("Fiches consultées")
    // Books with no views overall and none over 7 days are skipped.
    val shown = books.filter { it.pageViews > 0 || it.pageViews7d > 0 }
    if (shown.isEmpty()) {
        Lead("Pas encore de consultation de fiche.")
        return
    }
    shown.forEach { b ->
        Text(
            "${b.title} · ${b.pageViews} consultation" + (if (b.pageViews > 1) "s" else "") +
                " · ${b.pageViews7d} sur 7 jours",
            color = colors.muted,
            style = BmType.ui,
        )
    }
}

/** Comptes de lecture par partie : lecteurs et lectures terminées. */
@Composable
private fun ChapterReadsBlock(rows: List<ChapterReadRow>) {
    // With no rows, nothing is drawn, not even the section title.
    if (rows.isEmpty()) return
    SectionTitle("Lectures par partie (comptes)")
    rows.forEach { r ->
        val title = r.title.ifBlank { "Partie ${r.index}" }
        Text(
            "${r.bookTitle} · ${title} · ${r.readers} compte" +
                (if (r.readers > 1) "s" else "") + " · ${r.finished} lecture" +
                (if (r.finished > 1) "s" else "") + " terminée" +
                (if (r.finished > 1) "s" else ""),
            color = colors.muted,
            style = BmType.ui,
        )
    }
}

/** Rétention par partie, groupée par livre. */
@Composable
private fun RetentionBlock(rows: List<RetentionRow>) {
    if (rows.isEmpty()) return
    SectionTitle("Rétention")
    // groupBy keeps the order in which each bookId first appears. The heading uses the title of
    // the book's first row.
    rows.groupBy { it.bookId }.forEach { (_, bookRows) ->
        Text(bookRows.first().bookTitle, Modifier.padding(top = 8.dp), color = colors.text, style = BmType.h3)
        bookRows.forEach { r ->
            val pct = if (r.readers > 0) " · rétention ${r.rate} %" else ""
            Text(
                "${r.title.ifBlank { "Partie ${r.index}" }} · ${r.readers} lecteur" +
                    (if (r.readers > 1) "s" else "") + pct,
                color = colors.muted,
                style = BmType.ui,
            )
        }
    }
}

/** Complète la série renvoyée par l'API (jours clairsemés) en 30 jours consécutifs. */
private fun padViewDays(raw: List<ViewDay>): List<ViewDay> {
    // If a day appears twice, associate keeps the last count for it.
    val byDay = raw.associate { it.day to it.count }
    val cal = Calendar.getInstance()
    // Starts 29 days back, so the 30 generated days end with today in the device's default time
    // zone.
    cal.add(Calendar.DAY_OF_YEAR, -29)
    return (0 until 30).map {
        // Locale.ROOT keeps the digits ASCII, so the keys match the "YYYY-MM-DD" strings used in
        // byDay lookups.
        val iso = String.format(
            java.util.Locale.ROOT,
            "%04d-%02d-%02d",
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
        )
        // Moves the calendar forward after formatting, so the first entry is the start day itself.
        cal.add(Calendar.DAY_OF_YEAR, 1)
        // Days absent from the API data get a count of zero.
        ViewDay(iso, byDay[iso] ?: 0)
    }
}

/** "YYYY-MM-DD" -> "DD/MM". */
private fun chartDay(iso: String): String {
    val p = iso.split("-")
    // Input that does not split into exactly three parts is returned unchanged.
    return if (p.size == 3) "${p[2]}/${p[1]}" else iso
}

/** Enrichit le livre atelier de la couverture + du statut du livre public :
 *  la couverture propre d'abord, celle du livre public sinon. */
private fun AtelierBook.withPublic(pub: Book): AtelierBook = copy(
    cover = cover?.ifBlank { null } ?: pub.cover,
    coverInk = if (cover.isNullOrBlank()) pub.coverInk else coverInk,
    coverPaper = if (cover.isNullOrBlank()) pub.coverPaper else coverPaper,
    status = pub.status.ifBlank { status },
)
