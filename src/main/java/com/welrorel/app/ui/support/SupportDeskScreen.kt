/*
 * The staff support desk: loads the desk (reports on comments, profiles and books, contact
 * messages, the action log), and runs each staff action through supportScreenRun, which first
 * asks for confirmation when the action needs it, then sends it and shows the desk the server
 * returns.
 */
package com.welrorel.app.ui.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportDesk
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.components.CheckLine
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one staff action. Unconfirmed, a question with a label is only stored in ask for the header
 * to confirm; otherwise it is sent and the returned desk replaces the shown one.
 */
internal fun supportScreenRun(
    scope: CoroutineScope,
    ask: MutableState<SupportAsk?>,
    busy: MutableState<Boolean>,
    error: MutableState<in String>,
    notice: MutableState<in String>,
    state: AppState,
    desk: MutableState<in SupportDesk>,
    question: SupportAsk,
    confirmed: Boolean = false,
) {
    // A question with a blank label never asks; it is sent at once. A labelled question is parked
    // in ask until it comes back with confirmed = true.
    if (!confirmed && question.label.isNotBlank()) { ask.value = question; return }
    // The pending question and both old messages are cleared before the request, so a stale
    // "Fait." or error never stays next to a new action.
    ask.value = null
    busy.value = true
    error.value = ""
    notice.value = ""
    scope.launch {
        try {
            // The server answers with the whole updated desk, and it replaces the shown desk in
            // full.
            desk.value = state.api.supportAct(question.action, question.kind, question.target,
                question.on, question.id, question.pseudo)
            notice.value = "Fait."
        } catch (e: Exception) {
            error.value = friendlyAny(e)
        }
        // busy is reset after either outcome, because this line follows the try/catch.
        busy.value = false
    }
}

/**
 * Nothing below the first load appears until it succeeds. After that, actions update desk while
 * loaded keeps the first answer.
 */
@Composable
fun SupportScreen(state: AppState) {
    val scope = rememberCoroutineScope()
    val loaded = remember { mutableStateOf<SupportDesk?>(null) }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val ask = remember { mutableStateOf<SupportAsk?>(null) }
    val busy = remember { mutableStateOf(false) }
    val annTitle = remember { mutableStateOf("") }
    val annBody = remember { mutableStateOf("") }
    // Keyed on Unit, so the desk is fetched once each time this screen enters composition.
    LaunchedEffect(Unit) {
        try { loaded.value = state.api.support() } catch (e: Exception) { error.value = friendlyAny(e) }
    }
    val first = loaded.value
    // Until the first desk arrives, the screen shows loading or the load error and stops here.
    if (first == null) { if (error.value.isBlank()) LoadingBox() else ErrorLine(error.value); return }
    // desk is seeded from the first load and afterwards replaced by each action's answer. d falls
    // back to first if desk is null.
    val desk = remember { mutableStateOf<SupportDesk?>(first) }
    val d = desk.value ?: first
    val rayonQ = remember { mutableStateOf("") }
    val grant = remember { mutableStateOf("") }
    // Both notes are seeded once from the first load. Later desks returned by actions do not
    // overwrite what is being edited.
    val androidNote = remember { mutableStateOf(first.androidNote) }
    val writerNote = remember { mutableStateOf(first.writerNote) }
    val header = SupportScreenHeaderItem(error, notice, ask, scope, state, busy, desk)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header receives the item scope and shares the same ask, busy and message states as
        // every action below.
        item { header.invoke(this) }
        item(content = commentsTitle)
        // Section titles always show; the empty-state line appears only for an empty list.
        if (d.comments.isEmpty()) item(content = emptyCommentsLead)
        items(d.comments) { c ->
            DeskLine("${c.author} : ${c.body}", listOf("delete_comment" to "Retirer", "dismiss" to "Classer"),
                SupportCommentAction(c, scope, ask, busy, error, notice, state, desk))
        }
        item(content = profilesTitle)
        if (d.profiles.isEmpty()) item(content = emptyProfilesLead)
        items(d.profiles) { p ->
            DeskLine(p.pseudo, listOf("dismiss" to "Classer"), SupportProfileAction(p, scope, ask, busy, error, notice, state, desk))
        }
        item(content = booksTitle)
        if (d.books.isEmpty()) item(content = emptyBooksReportsLead)
        items(d.books) { b ->
            DeskLine("${b.title} · ${b.author}", listOf("delete_book" to "Retirer", "dismiss" to "Classer"),
                SupportBookAction(b, scope, ask, busy, error, notice, state, desk))
        }
        item(content = contactTitle)
        if (d.feedback.isEmpty()) item(content = emptyMessagesLead)
        items(d.feedback) { f ->
            val close = SupportFeedbackClose(f, scope, ask, busy, error, notice, state, desk)
            DeskLine("${f.displayName} · ${f.kindLabel} : ${f.body}", listOf("close" to "Clore")) { close() }
        }
        item { RayonSearchSection(rayonQ) }
        // A blank query keeps every entry. Otherwise the trimmed query must appear in the title,
        // ignoring case, so " nuit " matches "La Nuit".
        val rayons = d.rayons.filter { rayonQ.value.isBlank() || it.title.contains(rayonQ.value.trim(), ignoreCase = true) }
        if (rayons.isEmpty()) item(content = emptyBooksLead)
        items(rayons) { r ->
            val act = RayonActionHandler(r, scope, ask, busy, error, notice, state, desk)
            Text("${r.title} · ${r.author}", color = colors.text, style = BmType.ui)
            // Each box sends the opposite of its current value under that field name. The box
            // changes only when the server's desk comes back.
            CheckLine("À la une", r.featured) { act("featured", !r.featured) }
            CheckLine("Coup de cœur", r.staffPick) { act("staff_pick", !r.staffPick) }
            CheckLine("Réseaux", r.promoOk) { act("promo_ok", !r.promoOk) }
        }
        item { SupportScreenPromoItem(d, state, scope, busy, ask, error, notice, desk) }
        item { GrantAccessItem(d, scope, state, grant, busy, ask, error, notice, desk)(this) }
        item { PeopleItem(d, state)(this) }
        item { DownloadsSection(scope, state, androidNote, writerNote, busy, error, notice, desk) }
        item { AnnouncementSection(scope, state, annTitle, annBody, busy, error, notice) }
        item(content = journalTitle)
        if (d.log.isEmpty()) item(content = emptyActionsLead)
        // Log entries are emitted by index, and the same list is passed to every item.
        items(d.log.size) { i -> SupportLogItem(d.log)(this, i) }
    }
}

/**
 * Each label is tappable and passes its action code, not the label, to onAction.
 */
@Composable
private fun DeskLine(text: String, actions: List<Pair<String, String>>, onAction: (String) -> Unit) {
    Text(text, color = colors.text, style = BmType.ui)
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        for ((act, label) in actions) Text(label, Modifier.clickable { onAction(act) }, color = colors.accent, style = BmType.small)
    }
}
