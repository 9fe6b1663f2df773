/*
 * Collects every field needed to publish a book as local Compose state and validates it when the
 * save button is pressed. Only after validation passes does it send everything in one api.publish
 * call, then navigate according to the returned id. Genre, status and warning choices come from
 * state.extras when the server supplied them, with built-in maps otherwise. The busy flag disables
 * the button while the request runs. The error string is shown by ErrorLine above the button.
 */
package com.welrorel.app.ui.publish

import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.SourceWork
import com.welrorel.app.data.allowedGenres
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.BmChip
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.CheckLine
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.FanficPicker
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.launch

/** Publication d'un livre : titre, genres, présentation. La couverture se pose ensuite
 *  dans l'atelier, sur le site. */
@Composable
fun PublishScreen(state: AppState) {
    // The publish coroutine runs in this composition-bound scope, so it is cancelled if the screen
    // leaves composition mid-request.
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var synopsis by remember { mutableStateOf("") }
    // Jusqu'à deux genres.
    var genre1 by remember { mutableStateOf("") }
    var genre2 by remember { mutableStateOf("") }
    // This default key matches the fallback map; server-supplied statuses must also use "ongoing"
    // for a chip to start selected.
    var status by remember { mutableStateOf("ongoing") }
    var tags by remember { mutableStateOf("") }
    var warnings by remember { mutableStateOf(setOf<String>()) }
    // Suite d'une saga.
    var seriesOn by remember { mutableStateOf(false) }
    var seriesTitle by remember { mutableStateOf("") }
    // Kept as text for the field. It is converted to a number only at submit time.
    var volume by remember { mutableStateOf("1") }
    // Fanfiction : une ou plusieurs œuvres d'origine.
    var fanfic by remember { mutableStateOf(false) }
    var fandom by remember { mutableStateOf("") }
    // Filled only through FanficPicker. It is sent both as a joined title string and as the raw
    // list.
    var sources by remember { mutableStateOf(emptyList<SourceWork>()) }
    var disclaimer by remember { mutableStateOf(false) }
    var comingSoon by remember { mutableStateOf(true) }
    var promoOk by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // Les listes viennent du serveur ; à défaut, valeurs en dur.
    val genres = state.extras.genres.ifEmpty { allowedGenres() }
    val statuses = state.extras.statuses.ifEmpty {
        mapOf("ongoing" to "En cours", "finished" to "Terminé", "paused" to "En pause")
    }
    val warningList = state.extras.warnings.ifEmpty {
        mapOf(
            "violence" to "Violence", "adult" to "Thèmes adultes", "death" to "Mort",
            "addiction" to "Addiction", "discrimination" to "Discrimination",
        )
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PageTitle("Publier")
        Lead("Titre, un ou deux genres, présentation. La couverture se pose ensuite dans l’atelier, sur le site.")

        FieldLabel("Titre")
        BmField(value = title, onValueChange = { title = it }, label = "Titre du livre")

        FieldLabel("Genres (un ou deux)")
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            genres.forEach { g ->
                val selected = genre1 == g || genre2 == g
                Box(Modifier.clickable {
                    // The branch order makes a tap deselect before it selects, and fills an empty
                    // slot before replacing. With genre1="A" and genre2="B", tapping "C" shifts to
                    // genre1="B", genre2="C". Tapping "A" instead moves "B" up to genre1, and the
                    // next pick fills genre2.
                    when {
                        genre1 == g -> { genre1 = genre2; genre2 = "" }
                        genre2 == g -> genre2 = ""
                        genre1.isBlank() -> genre1 = g
                        genre2.isBlank() -> genre2 = g
                        else -> { genre1 = genre2; genre2 = g } // le premier choisi tombe
                    }
                }) { BmChip(g, outline = !selected) }
            }
        }

        FieldLabel("Statut")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Exactly one status is always held, since a tap only assigns and never clears.
            statuses.forEach { (value, label) ->
                Box(Modifier.clickable { status = value }) {
                    BmChip(label, outline = status != value)
                }
            }
        }

        FieldLabel("Avertissements")
        // Warnings are kept as a set of keys, so toggling adds or removes a key without
        // duplicates. Only the keys are sent, not the labels.
        warningList.forEach { (value, label) ->
            CheckLine(
                label = label,
                checked = value in warnings,
                onToggle = { warnings = if (value in warnings) warnings - value else warnings + value },
            )
        }

        CheckLine(
            label = "C’est une suite (saga, cycle…)",
            checked = seriesOn,
            onToggle = { seriesOn = !seriesOn },
        )
        // Hiding the fields does not reset them. seriesTitle and volume are still sent, and the
        // seriesOn flag tells them apart.
        if (seriesOn) {
            FieldLabel("Nom de la saga")
            BmField(
                value = seriesTitle,
                onValueChange = { seriesTitle = it },
                label = "Titre de la saga",
            )
            FieldLabel("Tome")
            // The filter keeps only digits, so "1a2" becomes "12". An empty value, or a number too
            // large for Int, makes toIntOrNull return null, and 1 is sent.
            BmField(
                value = volume,
                onValueChange = { volume = it.filter { c -> c.isDigit() } },
                label = "1",
            )
        }

        CheckLine(
            label = "Fanfiction",
            checked = fanfic,
            onToggle = { fanfic = !fanfic },
        )
        if (fanfic) {
            FanficPicker(
                state,
                sources,
                { sources = it },
                disclaimer,
                { disclaimer = it },
            )
        }

        CheckLine(
            label = "Montrer ce livre dans Bientôt, sur l’accueil",
            checked = comingSoon,
            onToggle = { comingSoon = !comingSoon },
        )
        CheckLine(
            label = "Autoriser Maison Exemple à en parler sur ses réseaux",
            checked = promoOk,
            onToggle = { promoOk = !promoOk },
        )

        FieldLabel("Mots-clés")
        BmField(value = tags, onValueChange = { tags = it }, label = "Tropes, séparés par des virgules")

        FieldLabel("Présentation")
        BmField(
            value = synopsis, onValueChange = { synopsis = it },
            label = "Quatrième de couverture, ton, ce que le lecteur trouve ici",
            singleLine = false, minLines = 6,
        )

        ErrorLine(error)
        BmButton("Enregistrer", primary = true, enabled = !busy) {
            // Clearing first means a stale message disappears when the form later passes. Each
            // failed check then sets its own message and returns, so only the first problem is
            // shown.
            error = ""
            // genre2 may stay blank, since one genre is enough.
            if (title.isBlank() || synopsis.isBlank() || genre1.isBlank()) {
                error = "Il manque le titre, un genre ou la présentation."; return@BmButton
            }
            // The title is trimmed before the length check, so "  A " fails with length 1.
            if (seriesOn && seriesTitle.trim().length < 2) {
                error = "Nom de saga trop court."; return@BmButton
            }
            if (fanfic && sources.isEmpty()) {
                error = "Indiquez l’œuvre d’origine."; return@BmButton
            }
            if (fanfic && !disclaimer) {
                error = "Confirmez la non-responsabilité."; return@BmButton
            }
            // busy is set before launching, so a second tap cannot start a parallel request.
            busy = true
            scope.launch {
                try {
                    // Source titles are joined with " · ", so "X" and "Y" give "X · Y". With no
                    // sources the join is blank, and the trimmed fandom is sent instead.
                    val id = state.api.publish(
                        title.trim(), synopsis.trim(), genre1, genre2, status, warnings.toList(),
                        tags, seriesOn, seriesTitle.trim(), volume.toIntOrNull() ?: 1,
                        fanfic,
                        sources.joinToString(" · ") { it.title }.ifBlank { fandom.trim() },
                        disclaimer, comingSoon, promoOk, sources,
                    )
                    // Sans identifiant renvoyé, retour à l'atelier.
                    if (id.isNotBlank()) state.go(Route.Manuscript(id)) else state.go(Route.Atelier)
                } catch (e: Exception) {
                    // friendlyAny turns the exception into the message displayed by ErrorLine. The
                    // user stays on the form with their input intact.
                    error = e.friendlyAny()
                }
                // This runs after both success and failure, re-enabling the button.
                busy = false
            }
        }
    }
}

/**
 * Draws the muted small caption placed above each field or group.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(text, color = colors.muted, style = BmType.small)
}
