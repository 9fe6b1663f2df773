/*
 * Compose screen for sending a one-way contact message: the user picks a kind, types 20 to 1,500
 * characters and presses send, which calls state.api.sendContact in a coroutine. Kind, draft,
 * error text and a sent flag are remembered locally. Sending clears the old error and confirmation
 * first, then either empties the draft and confirms, or shows an error.
 */
package com.welrorel.app.ui.contact

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.BmChip
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.launch

/**
 * The first value of each pair is the kind sent to the API; the second is the chip label. The
 * default kind "bug" must match one of these keys.
 */
private val KINDS = listOf("bug" to "Un bug", "like" to "Un détail qui plaît", "idea" to "Une idée")

@Composable
fun ContactScreen(state: AppState) {
    val scope = rememberCoroutineScope()
    var kind by remember { mutableStateOf("bug") }
    var content by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf(false) }
    // Counts trimmed text, so 30 spaces around "salut" give 5 and the button stays disabled.
    val ok = content.trim().length >= 20

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = chromeTop(), bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageTitle("Contact")
        Lead("Pas de messagerie en retour. 20 à 1 500 caractères, un envoi toutes les 12 heures.")

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for ((k, label) in KINDS) {
                // BmChip gets true for every chip except the selected one.
                Box(modifier = Modifier.clickable { kind = k }) { BmChip(label, kind != k) }
            }
        }
        // An edit over 1,500 characters is dropped whole, not cut, so pasting 1,600 characters
        // keeps the previous text.
        BmField(
            content,
            { if (it.length <= 1500) content = it },
            label = "Votre message",
            singleLine = false,
            minLines = 6,
        )
        // Shows the trimmed length, which can be below the untrimmed length checked against 1,500.
        Text("${content.trim().length} / 1500", style = BmType.small, color = colors.muted)
        ErrorLine(err)
        if (sent) Text("Message envoyé. Merci.", style = BmType.ui, color = colors.accent)
        BmButton("Envoyer", full = true, enabled = ok) {
            // Hides the previous outcome while the new request runs.
            err = ""; sent = false
            scope.launch {
                try {
                    state.api.sendContact(kind, content.trim())
                    // The draft is cleared only after the call returns without throwing.
                    content = ""; sent = true
                } catch (e: Exception) {
                    err = friendlyAny(e)
                }
            }
        }
    }
}
