/*
 * Shows the user's notifications. On first composition it fetches the unread count and the list
 * from state.api, stores the count on AppState and shows a loading box until the list arrives. A
 * failed fetch shows a readable error above an empty list. The mark-all button calls the server
 * first, and only on success zeroes the counter and marks the local items read. Tapping an item
 * passes its link to openNotif, which picks a route by matching the link text.
 */
package com.welrorel.app.ui.notif

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.NotifItem
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.LoadingBox
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import java.net.URLDecoder
import kotlinx.coroutines.launch

/**
 * Notifications :
 * - liste avec date, mise en avant des non-lues,
 * - « tout marquer comme lu » remet le compteur de non-lues à zéro,
 * - la notification redirige vers le lien associé (livre, profil, support).
 */
@Composable
fun NotifScreen(state: AppState) {
    // Null means not loaded yet; an empty list means loaded with nothing or failed, and either way
    // ends the loading box.
    val items = remember { mutableStateOf<List<NotifItem>?>(null) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The Unit key runs the fetch once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val (unread, list) = state.api.notifications()
            state.unread = unread
            items.value = list
        } catch (e: Exception) {
            error.value = friendlyAny(e)
            // Without this the error path would leave items null and the loading box would never
            // go away.
            items.value = emptyList()
        }
    }

    val list = items.value
    if (list == null) {
        LoadingBox()
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        PageTitle("Notifications")
        ErrorLine(error.value)
        if (list.isEmpty()) {
            Lead("Rien pour le moment.")
        } else {
            BmButton("Tout marquer comme lu", Modifier.fillMaxWidth()) {
                scope.launch {
                    // A failed call shows its error and leaves the counter and the list unread.
                    try { state.api.markNotifsRead() } catch (e: Exception) { error.value = friendlyAny(e); return@launch }
                    state.unread = 0
                    // Copies the list captured at this composition with read set to true, so rows
                    // turn muted without fetching again.
                    items.value = list.map { it.copy(read = true) }
                }
            }
        }
        list.forEach { n ->
            Column(
                Modifier.clickable { openNotif(state, n.link) }.padding(vertical = 6.dp)
            ) {
                Text(n.body, style = BmType.body, color = if (n.read) colors.muted else colors.text)
                Text(n.createdAt, style = BmType.small, color = colors.muted)
            }
        }
    }
}

/** Route une notification vers son lien (livre, profil, support) quand c'est possible. */
private fun openNotif(state: AppState, link: String) {
    // Checked before the other patterns, so any link containing /support goes to Support even if
    // it also matches one of them.
    if (link.contains("/support")) {
        state.go(Route.Support)
        return
    }
    // Aperçu de livre : /lire?id=BID
    Regex("""/lire\?id=([^&]+)""").find(link)?.let {
        state.go(Route.Book(it.groupValues[1]))
        return
    }
    // Profil : /u/NOM
    Regex("""/u/([^/?#]+)""").find(link)?.let {
        // The name stops at /, ? or #, then is URL-decoded, so "/u/ana%20b?x" opens "ana b". A
        // link matching no pattern does nothing.
        state.go(Route.Profile(URLDecoder.decode(it.groupValues[1], "UTF-8")))
    }
}
