/*
 * Lets the user pick up to eight source works for a fan text and confirm a disclaimer. There are
 * three ways to add a work: a debounced live title search through state.api, one-tap suggestions
 * built from the picked works' related entries, and a manual form. The picked list and the
 * accepted flag belong to the caller, and changes go back through onPicked and onDisclaimer. Only
 * the query, search hits and manual-form fields live in remembered local state. Every add path
 * goes through addPicked, so the same checks and resets apply to all of them.
 */
package com.welrorel.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.SourceWork
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun FanficPicker(
    state: AppState,
    picked: List<SourceWork>,
    onPicked: (List<SourceWork>) -> Unit,
    accepted: Boolean,
    onDisclaimer: (Boolean) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<SourceWork>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    var manual by remember { mutableStateOf(false) }
    var manualTitle by remember { mutableStateOf("") }
    var manualYear by remember { mutableStateOf("") }
    var customKind by remember { mutableStateOf("film") }
    val scope = rememberCoroutineScope()
    // A fetch that ends after another add sees the list as it is then, not as it was at its tap.
    val pickedNow by rememberUpdatedState(picked)

    // Silently drops blank titles, works whose key is already picked, and any add once eight are
    // picked. For example, with eight picked, tapping a ninth hit does nothing and the query
    // stays. A successful add clears the query, which also restarts the search effect with empty
    // text.
    fun addPicked(work: SourceWork) {
        if (work.title.isBlank()) return
        if (pickedNow.any { it.key == work.key }) return
        if (pickedNow.size >= 8) return
        onPicked(pickedNow + work)
        query = ""
        hits = emptyList()
    }

    // Live title search: debounce, and query only once 2+ characters are
    // typed. Keyed on the query, so each keystroke cancels the pending request.
    LaunchedEffect(query) {
        val text = query.trim()
        if (text.length < 2) {
            hits = emptyList()
            searching = false
            return@LaunchedEffect
        }
        // The effect is cancelled when the query changes, so the request runs only after typing
        // pauses for 320 ms. During that wait searching is still false.
        delay(320)
        searching = true
        // Any failure from searchSources shows as an empty hit list, which brings up the
        // no-results hint below.
        hits = runCatching { state.api.searchSources(text) }.getOrDefault(emptyList())
        searching = false
    }

    // Works related to the picked ones (same story, sequel or series) that are
    // not picked yet, offered for adding in one tap.
    val related = remember(picked) {
        // seen starts with the picked keys, and seen.add inside the filter records each suggestion
        // as it passes. If picked works A and B both list C, C is offered once, and neither A nor
        // B is offered.
        val seen = picked.map { it.key }.toMutableSet()
        picked.flatMap { it.related }
            .filter { it.key !in seen && it.title.isNotBlank() && seen.add(it.key) }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Œuvre(s) d’origine", style = BmType.small, color = colors.muted)
        Lead("Un film, un livre, une pièce, une série… Plusieurs sont possibles.")

        // An edit that would exceed 160 characters is ignored entirely rather than truncated.
        BmField(value = query, onValueChange = { if (it.length <= 160) query = it }, placeholder = "Rechercher une œuvre")

        if (searching) {
            Text("Recherche…", style = BmType.small, color = colors.muted)
        }
        for (hit in hits) {
            Text(
                listOfNotNull(hit.title, hit.year?.toString(), hit.kindLabel, hit.description).joinToString(" · "),
                style = BmType.ui,
                color = colors.accent,
                modifier = Modifier
                    .clickable {
                        // Upgrade the pick to the full record when one can be
                        // fetched; the raw search hit stands in otherwise.
                        scope.launch {
                            // A null or blank qid skips the fetch. A failed fetch gives null, so
                            // the raw hit is added instead.
                            val enriched = hit.qid?.takeIf { it.isNotBlank() }?.let {
                                runCatching { state.api.sourceByQid(it) }.getOrNull()
                            }
                            addPicked(enriched ?: hit)
                        }
                    }
                    .padding(vertical = 6.dp),
            )
        }
        // Shows only once the query is long enough and no search is running. During the debounce
        // wait this hint can appear if the previous hits were empty.
        if (query.trim().length >= 2 && !searching && hits.isEmpty()) {
            Lead("Aucun résultat. Vous pouvez l’ajouter à la main, plus bas.")
        }

        // Selection: tap to remove
        for (work in picked) {
            // Tapping removes every picked entry with this work's key.
            Text(
                "×  " + work.line(),
                style = BmType.ui,
                color = colors.text,
                modifier = Modifier
                    .clickable { onPicked(picked.filter { it.key != work.key }) }
                    .padding(vertical = 4.dp),
            )
        }

        // Suggested series works
        if (related.isNotEmpty()) {
            Text("Même histoire, suite ou série", style = BmType.small, color = colors.muted)
            for (work in related) {
                // With neither year nor relation, detail is empty and only the title is shown.
                val detail = listOfNotNull(work.year?.toString(), work.relation).joinToString(" · ")
                Text(
                    if (detail.isBlank()) "+ ${work.title}" else "+ ${work.title} · $detail",
                    style = BmType.ui,
                    color = colors.accent,
                    modifier = Modifier
                        .clickable {
                            scope.launch {
                                // Uses the same fallback as a search hit: a full record if the qid
                                // fetch succeeds, otherwise the suggestion itself.
                                val enriched = work.qid?.takeIf { it.isNotBlank() }?.let {
                                    runCatching { state.api.sourceByQid(it) }.getOrNull()
                                }
                                addPicked(enriched ?: work)
                            }
                        }
                        .padding(vertical = 4.dp),
                )
            }
        }

        // Not found: manual
        Text(
            if (manual) "Fermer l’ajout à la main" else "Vous ne la trouvez pas",
            style = BmType.ui,
            color = colors.accent,
            modifier = Modifier.clickable { manual = !manual },
        )
        if (manual) {
            BmField(value = manualTitle, onValueChange = { manualTitle = it }, placeholder = "Titre")
            // Keeps digits only and at most four of them, so "19a84x" becomes "1984".
            BmField(value = manualYear, onValueChange = { manualYear = it.filter(Char::isDigit).take(4) }, placeholder = "Année")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each entry is an id and label pair. The id is stored in customKind, which starts
                // as "film".
                for ((id, label) in SourceWork.kinds) {
                    BoxClick(customKind == id, label) { customKind = id }
                }
            }
            // The button needs at least two trimmed title characters. A year outside 1000..2100,
            // such as "0999", is passed as null. The fields are cleared even when addPicked
            // rejects the work as a duplicate or over the cap.
            BmButton(
                "Ajouter",
                enabled = manualTitle.trim().length >= 2,
                onClick = {
                    addPicked(SourceWork.custom(manualTitle.trim(), manualYear.toIntOrNull()?.takeIf { it in 1000..2100 }, customKind))
                    manualTitle = ""; manualYear = ""
                },
            )
        }

        // The box shows the caller's accepted value and reports its negation, so it only changes
        // after the caller updates accepted.
        CheckLine(
            "Je confirme que ce texte est une œuvre de fan, non officielle. Welrorel n’en est pas l’auteur et n’en assume pas la responsabilité.",
            checked = accepted,
            onToggle = { onDisclaimer(!accepted) },
        )
    }
}

// Small clickable label, highlighted when selected.
@Composable
private fun BoxClick(selected: Boolean, label: String, onClick: () -> Unit) {
    // Selection changes only the colour: accent when selected, muted otherwise. Padding comes
    // after clickable, so the padded area is part of the touch target.
    Text(
        label,
        style = BmType.small,
        color = if (selected) colors.accent else colors.muted,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 4.dp),
    )
}
