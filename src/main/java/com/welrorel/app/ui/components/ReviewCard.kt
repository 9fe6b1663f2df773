/*
 * Renders one book review as a card that supports inline editing, deletion and reporting, and
 * provides a form for writing a new review. Both composables trim the text and check it against
 * 40–1500 characters before calling state.api. On success they pass the server's returned
 * BookReview (null once deleted) to the caller's callback instead of changing the review locally. Each keeps a saving
 * flag that disables its buttons while a request runs and is cleared after either outcome.
 * Failures show a readable message through ErrorLine.
 */
package com.welrorel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.welrorel.app.data.friendlyAny
import com.welrorel.app.data.AppState
import com.welrorel.app.data.BookReview
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.launch

/** Une carte avis. Avec showBook, on y joint la couverture et le titre du livre
 *  (cliquables). Le nom du lecteur ouvre son profil. */
@Composable
fun ReviewCard(state: AppState, review: BookReview, showBook: Boolean, canEdit: Boolean, onUpdate: (BookReview?) -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // editing and draft are keyed on review.id and review.body, so a review with a new body from
    // the parent resets them. For example, after onUpdate delivers the edited review, editing
    // goes back to false and draft takes the new body. saving, error and reportOpen are not keyed
    // and survive such updates.
    var editing by remember(review.id, review.body) { mutableStateOf(false) }
    var draft by remember(review.id, review.body) { mutableStateOf(review.body) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var reportOpen by remember { mutableStateOf(false) }
    val book = review.book

    // With showBook the card gets a border and a translucent raised background. Without it, the
    // card is left plain and ends with the separator drawn at the bottom.
    Column(modifier = modifier.fillMaxWidth().let { m ->
        if (showBook) m.border(1.dp, colors.line, RectangleShape).background(colors.raised.copy(alpha = 0.55f)) else m
    }) {
        Row(Modifier.fillMaxWidth()) {
            // The cover box appears only when showBook is set and the review carries a book.
            // Otherwise the weighted text column takes the whole row.
            if (showBook && book != null) {
                Box(
                    Modifier.width(88.dp).aspectRatio(1f).background(colors.sunken).clickable { state.go(Route.Book(book.slug)) },
                    contentAlignment = Alignment.Center,
                ) {
                    // If coverUrl returns null, the box shows only its sunken background, which
                    // stays clickable.
                    val url = book.coverUrl()
                    if (url != null) {
                        val context = LocalContext.current
                        // Coil decodes the image at 220 pixels and may use the 16-bit RGB_565
                        // config, which reduces bitmap memory for the 88 dp thumbnail. Crossfade
                        // is turned off.
                        AsyncImage(
                            model = ImageRequest.Builder(context).data(url).size(220).allowRgb565(true).crossfade(false).build(),
                            contentDescription = book.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
            // The 12 dp inner padding applies only in the bordered showBook layout, so in plain
            // list mode the text sits flush.
            Column(Modifier.weight(1f).padding(if (showBook) 12.dp else 0.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (showBook && book != null) {
                    Text(book.title, color = colors.text, style = BmType.h3, maxLines = 2, modifier = Modifier.clickable { state.go(Route.Book(book.slug)) })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A staff review gets " · Support" appended to its display name.
                    val name = review.displayName + if (review.staff) " · Support" else ""
                    Text(name, color = colors.accent, style = BmType.small,
                        modifier = Modifier.clickable { if (review.pseudo.isNotBlank()) state.go(Route.Profile(review.pseudo)) })
                    Text("·", color = colors.muted, style = BmType.small)
                    // take(10) keeps the first ten characters, which is the yyyy-MM-dd part of an
                    // ISO-8601 timestamp. Shorter strings are shown whole.
                    Text(review.createdAt.take(10), color = colors.muted, style = BmType.small)
                    if (review.edited) Text("(modifié)", color = colors.muted, style = BmType.small)
                }
                if (editing) {
                    BmField(draft, { draft = it }, placeholder = "Votre avis (40 à 1500 caractères)", singleLine = false, minLines = 4)
                    ErrorLine(error)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        BmButton("Enregistrer", primary = true, enabled = !saving, onClick = {
                            val t = draft.trim()
                            when {
                                // Lengths are measured after trimming, so 39 characters plus
                                // surrounding spaces is still rejected, while exactly 40 or 1500
                                // passes. The trimmed text, not the raw draft, is what gets sent.
                                t.length < 40 -> error = "Avis trop court (40 caractères minimum)."
                                t.length > 1500 -> error = "Avis trop long."
                                else -> {
                                    saving = true; error = ""
                                    // On Ok the edited review goes to onUpdate and the editor
                                    // closes. On Err the editor stays open with the message.
                                    // saving is reset after either branch.
                                    scope.launch {
                                        try { onUpdate(state.api.reviewUpdate(review.id, t)); editing = false }
                                        catch (e: Exception) { error = friendlyAny(e) }
                                        saving = false
                                    }
                                }
                            }
                        })
                        // Cancel discards the draft by restoring the current body and clears any
                        // validation or server error.
                        BmButton("Annuler", enabled = !saving, onClick = { draft = review.body; editing = false; error = "" })
                    }
                } else {
                    Text(review.body, color = colors.text, style = BmType.body)
                }
                // The action row and report panel are hidden while editing, so an edit cannot be
                // started twice and the card cannot be reported mid-edit.
                if (!editing) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        when {
                            // If the review is the user's own and canEdit is set, the row shows
                            // edit and delete. If it is the user's own without canEdit, the row
                            // stays empty. Anyone else's review gets the report toggle.
                            canEdit && review.mine -> {
                                // draft is reloaded from review.body so the editor always opens on
                                // the current text.
                                BmButton("Modifier", onClick = { draft = review.body; editing = true })
                                // Delete runs immediately without confirmation and is disabled
                                // while another request is saving. On success onUpdate gets null
                                // so the caller drops the card.
                                BmButton("Supprimer", enabled = !saving, onClick = {
                                    saving = true
                                    scope.launch {
                                        try { state.api.reviewDelete(review.id); onUpdate(null) }
                                        catch (e: Exception) { error = friendlyAny(e) }
                                        saving = false
                                    }
                                })
                            }
                            // The link toggles reportOpen and turns the accent color while the
                            // reasons panel below is open.
                            !review.mine -> Text("Signaler", color = if (reportOpen) colors.accent else colors.muted, style = BmType.ui,
                                modifier = Modifier.clickable { reportOpen = !reportOpen }.padding(vertical = 4.dp))
                        }
                    }
                    ErrorLine(error)
                    // The report target is the kind "review" with the review id converted to a
                    // string.
                    if (reportOpen) ReportReasons(state, "review", "${review.id}")
                }
            }
        }
        // In plain list mode each card ends with a 1 dp line so consecutive cards are visually
        // separated.
        if (!showBook) {
            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.line))
        }
    }
}

/** Formulaire de rédaction d'un avis. */
@Composable
fun ReviewCompose(state: AppState, bookSlug: String, onCreated: (BookReview) -> Unit) {
    val scope = rememberCoroutineScope()
    // The form's state is not keyed on bookSlug, so it persists while this composable stays in the
    // composition.
    var draft by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Votre avis", color = colors.text, style = BmType.h3)
        Lead("Un avis par livre, 40 à 1500 caractères.")
        BmField(draft, { draft = it }, placeholder = "Ce que cette lecture vous a laissé…", singleLine = false, minLines = 5)
        ErrorLine(error)
        BmButton("Publier", primary = true, enabled = !saving, onClick = {
            val t = draft.trim()
            when {
                t.length < 40 -> error = "Avis trop court (40 caractères minimum)."
                t.length > 1500 -> error = "Avis trop long."
                else -> {
                    saving = true; error = ""
                    scope.launch {
                        // The new review is posted under the book's slug. The draft is cleared
                        // only on success, so the user's text survives a failed request.
                        try { val created = state.api.reviewCreate(bookSlug, t); draft = ""; onCreated(created) }
                        catch (e: Exception) { error = friendlyAny(e) }
                        saving = false
                    }
                }
            }
        })
    }
}
