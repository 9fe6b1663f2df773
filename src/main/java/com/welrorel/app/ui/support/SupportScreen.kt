/*
 * Holds ready-made lazy-list item bodies for a support screen: section headings drawn with the
 * theme text colour and h3 style, and Lead placeholders for sections with nothing to show. Each
 * value has the LazyItemScope receiver type that a lazy list item's content lambda takes, so
 * callers can pass it in directly.
 */
package com.welrorel.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

val emptyBooksLead: @Composable LazyItemScope.() -> Unit = { Lead("Aucun livre pour les rayons.") }

val commentsTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Commentaires", color = colors.text, style = BmType.h3)
}
/**
 * The comment, profile and book report placeholders use the same text, so editing one string
 * leaves the other two unchanged.
 */
val emptyCommentsLead: @Composable LazyItemScope.() -> Unit = { Lead("Aucun signalement ouvert.") }

val profilesTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Profils", color = colors.text, style = BmType.h3)
}
val emptyProfilesLead: @Composable LazyItemScope.() -> Unit = { Lead("Aucun signalement ouvert.") }

val booksTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Livres", color = colors.text, style = BmType.h3)
}
val emptyBooksReportsLead: @Composable LazyItemScope.() -> Unit = { Lead("Aucun signalement ouvert.") }

val contactTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Contact", color = colors.text, style = BmType.h3)
}
val emptyMessagesLead: @Composable LazyItemScope.() -> Unit = { Lead("Aucun message en attente.") }

val journalTitle: @Composable LazyItemScope.() -> Unit = {
    Text("Journal", color = colors.text, style = BmType.h3)
}
val emptyActionsLead: @Composable LazyItemScope.() -> Unit = { Lead("Aucune action pour l’instant.") }
