/*
 * Renders the announcement editor inside a lazy list item: two length-capped fields, a character
 * counter and a publish button. The caller owns all the MutableState holders, so text and the
 * busy, error and notice flags persist and are shared with publishAnnouncement.
 */
package com.welrorel.app.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.welrorel.app.data.AppState
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.AnnouncementSection(
    scope: CoroutineScope,
    state: AppState,
    annTitle: MutableState<String>,
    annBody: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Annonces", color = colors.text, style = BmType.h3)
        Lead("Une mise à jour notifie tous les comptes.")
        // An edit that would pass 120 characters is dropped whole, so a long paste leaves the
        // title unchanged rather than truncated.
        BmField(annTitle.value, { if (it.length <= 120) annTitle.value = it }, label = "Titre")
        BmField(
            annBody.value,
            { if (it.length <= 4000) annBody.value = it },
            label = "Texte",
            singleLine = false,
            minLines = 5,
        )
        // Counts trimmed text, so a body of "  hi  " shows 2 / 4000.
        Text(
            "${annBody.value.trim().length} / 4000",
            color = colors.muted,
            style = BmType.small,
        )
        BmButton(
            "Publier l’annonce",
            primary = true,
            enabled = !busy.value && annTitle.value.isNotBlank() && annBody.value.isNotBlank(),
            onClick = {
                busy.value = true
                error.value = ""
                notice.value = ""
                scope.launch {
                    publishAnnouncement(state, annTitle, annBody, notice, error, busy)
                }
            },
        )
    }
}
