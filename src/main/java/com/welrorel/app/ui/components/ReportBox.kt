/*
 * Lets the user report a piece of content: ReportBox shows a flag button that unfolds
 * ReportReasons, which offers one clickable chip per reason. A tap launches a coroutine calling
 * state.api.report with the kind, the target and the reason's API key. Success replaces the chips
 * with a confirmation, and failure stores a message that ErrorLine shows. All state is remembered
 * locally in each composable.
 */
package com.welrorel.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

import com.welrorel.app.R
import com.welrorel.app.data.AppState
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

import kotlinx.coroutines.launch

// Signalement d'un contenu : clé envoyée à l'API et libellé affiché.
private val reasons = listOf(
    "spam" to "Spam",
    "hate" to "Propos haineux",
    "plagiat" to "Plagiat",
    "other" to "Autre",
)

// Liste de raisons de signalement.
@Composable
fun ReportReasons(state: AppState, kind: String, target: String) {
    val scope = rememberCoroutineScope()
    // Both flags live only while ReportReasons stays in composition.
    var done by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    // After a successful report the chips are never shown again, so the early return blocks a
    // second report from this instance.
    if (done) { Text("Signalement envoyé.", color = colors.muted, style = BmType.small); return }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Pourquoi signaler ?", color = colors.muted, style = BmType.small)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            reasons.forEach { (key, label) ->
                Text(
                    label,
                    Modifier.border(1.dp, colors.lineStrong, RectangleShape).clickable {
                        // The scope follows this composable, so a pending request is cancelled if
                        // the reasons are folded away.
                        scope.launch {
                            // done is set only if report returns without throwing; any Exception
                            // becomes the message from friendlyAny instead.
                            try { state.api.report(kind, target, key); done = true } catch (e: Exception) { err = e.friendlyAny() }
                        }
                    }.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = colors.text,
                    maxLines = 1,
                    style = BmType.ui,
                )
            }
        }
        // err keeps the last failure message until a later tap succeeds and the whole column is
        // replaced.
        ErrorLine(err)
    }
}

// Bouton Signaler (drapeau) qui déplie les raisons.
@Composable
fun ReportBox(state: AppState, kind: String, target: String) {
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        IconBtn(icon = R.drawable.ic_flag, contentDescription = "Signaler", active = open) { open = !open }
        // Closing drops ReportReasons from composition, so reopening resets done and err.
        if (open) ReportReasons(state, kind, target)
    }
}
