/*
 * Renders the promotion block as one lazy-list item from the current SupportDesk snapshot: the
 * latest draw result, a draw button and the books currently eligible. The draw button hands a
 * "draw_promo" SupportAsk to supportScreenRun along with the shared busy, ask, error, notice and
 * desk states. Titles with a non-blank slug navigate to that book's route.
 */
package com.welrorel.app.ui.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrorel.app.data.AppState
import com.welrorel.app.data.SupportDesk
import com.welrorel.app.data.SupportPromo
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors

import kotlinx.coroutines.CoroutineScope

// Promotion section: last draw, draw button and the books eligible for the draw.
@Composable
internal fun LazyItemScope.SupportScreenPromoItem(data: SupportDesk?, state: AppState, scope: CoroutineScope, busy: MutableState<Boolean>, ask: MutableState<SupportAsk?>, error: MutableState<String>, notice: MutableState<String>, desk: MutableState<SupportDesk?>) {
    // A null desk or a null promo list both become an empty list. That disables the draw button
    // and shows the empty-pool message.
    val promo = data?.promo ?: emptyList<SupportPromo>()
    val draw: SupportPromo? = data?.promoDraw
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
      Text("Promotion", style = BmType.h3, color = colors.text)
      Lead("Livres dont l’auteur a autorisé Welrorel à en parler. Le tirage en choisit un au hasard, sans notification.")
      // The author and date parts are added only when they are non-blank. take(10) keeps at most
      // the first ten characters of the timestamp. A tap on a draw with a blank slug does nothing.
      if (draw != null) Text("Dernier tirage : " + draw.title + (if (draw.author.isNotBlank()) " · " + draw.author else "") + (if (draw.at.isNotBlank()) " · " + draw.at.take(10) else ""), style = BmType.ui, color = colors.accent, modifier = Modifier.clickable { if (draw.slug.isNotBlank()) state.go(Route.Book(slug = draw.slug)) }) else Lead("Pas encore de tirage.")
      // The button is disabled while a request is in flight or when no book is eligible. This
      // keeps a draw from being started on an empty pool.
      BmButton(text = "Tirer au sort", ghost = true, enabled = !busy.value && promo.isNotEmpty(), onClick = { supportScreenRun(scope, ask, busy, error, notice, state, desk, SupportAsk("draw_promo", "", "", ""), true) })
      if (promo.isEmpty()) {
        Lead("Aucun livre n’a encore autorisé la promotion.")
      } else {
        // The noun is pluralised only above one, so one book gives "1 livre" and three books give
        // "3 livres".
        Lead(promo.size.toString() + " livre" + (if (promo.size > 1) "s" else "") + " dans le chapeau.")
        for (item in promo) {
          // As with the last draw, the author is shown only when present, and a blank slug makes
          // the line inert.
          Text(item.title + (if (item.author.isNotBlank()) " · " + item.author else ""), style = BmType.small, color = colors.accent, modifier = Modifier.clickable { if (item.slug.isNotBlank()) state.go(Route.Book(slug = item.slug)) })
        }
      }
    }
}
