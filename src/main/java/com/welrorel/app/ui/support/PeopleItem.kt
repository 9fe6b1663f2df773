/*
 * Renders the support screen's sign-up section from desk.people: a line of account counts, then
 * each recent account as a tappable entry that opens that person's profile through state.go. A
 * missing desk or people block and an empty recent list each show their own fallback message
 * instead.
 */
package com.welrorel.app.ui.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportDesk
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

internal class PeopleItem(
    private val desk: SupportDesk?,
    private val state: AppState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null desk also leaves people null, so both cases show the load error.
        val people = desk?.people
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text("Inscrits", color = colors.text, style = BmType.h3)
        if (people == null) {
            Lead("Impossible de charger les comptes.")
        } else {
            Text(
                "${people.total} comptes · ${people.today} aujourd’hui · ${people.week} sur 7 jours · ${people.month} sur 30 jours",
                color = colors.text, style = BmType.ui,
            )
            if (people.recent.isEmpty()) {
                Lead("Aucun compte pour l’instant.")
            } else {
                for (person in people.recent) {
                    // Remembered per person, so each row keeps its own handler, and a blank pseudo
                    // makes the tap do nothing rather than open an empty profile route.
                    val onClick = remember(person, state) { { if (person.pseudo.isNotBlank()) state.go(Route.Profile(person.pseudo)) } }
                    Text(
                        "${person.displayName} · ${person.createdAt.take(10)}",
                        modifier = Modifier.clickable(onClick = onClick),
                        color = colors.accent, style = BmType.small,
                    )
                }
            }
        }
    }
    }
}
