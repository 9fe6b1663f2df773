/*
 * Shows the heading, an explanatory lead and a search field for the home-page rayons. The query
 * the user types goes straight into the caller-owned rayonQ state.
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

import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

@Composable
internal fun LazyItemScope.RayonSearchSection(rayonQ: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text("Rayons de l’accueil", color = colors.text, style = BmType.h3)
        Lead(
            "À la une : un seul livre. Coups de cœur : sélection Orlanne. Réseaux : " +
            "l’auteur a autorisé une promotion.",
        )
        // Unlike the download note fields, every edit is kept as typed, with no length cap or
        // trimming, so rayonQ can end up empty or hold only spaces.
        BmField(rayonQ.value, { rayonQ.value = it }, label = "Chercher un livre")
    }
}
