/*
 * Renders the editor for the two download notes, one Android and one Writer, with a live character
 * count and a save button. The caller owns every value through MutableState, so the text typed
 * here is what saveAppNotes reads. Saving sets busy to true, which disables the button until some
 * other code sets it back, then launches saveAppNotes on the given scope.
 */
package com.welrorel.app.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportDesk
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.DownloadsSection(
    scope: CoroutineScope,
    state: AppState,
    androidNote: MutableState<String>,
    writerNote: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    desk: MutableState<SupportDesk?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text("Téléchargements", color = colors.text, style = BmType.h3)
        Lead("Texte affiché sur /telecharger, sous chaque cadre. Pas de notification aux comptes.")
        // An edit longer than 2000 characters is dropped whole, not cut short, so pasting 2500
        // characters leaves the previous text in place.
        BmField(androidNote.value, {
            if (it.length <= 2000) {
                androidNote.value = it
            }
        }, label = "Application Android", singleLine = false, minLines = 4)
        BmField(writerNote.value, {
            if (it.length <= 2000) {
                writerNote.value = it
            }
        }, label = "Module Writer", singleLine = false, minLines = 4)
        // The count adds the two trimmed lengths, so outer spaces are not counted: "  ab " and "c"
        // show 3.
        Text(
            "${androidNote.value.trim().length + writerNote.value.trim().length} caractères",
            color = colors.muted,
            style = BmType.small,
        )
        // Error and notice are cleared before the launch so messages from an earlier save do not
        // stay next to the new attempt.
        BmButton("Enregistrer", primary = true, enabled = !busy.value, onClick = {
            busy.value = true
            error.value = ""
            notice.value = ""
            scope.launch {
                saveAppNotes(state, androidNote, writerNote, desk, notice, error, busy)
            }
        })
    }
}
