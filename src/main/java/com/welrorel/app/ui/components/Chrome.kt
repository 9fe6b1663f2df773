/*
 * Draws the app's shared chrome with Jetpack Compose: page backgrounds, a top bar with a greeting
 * based on the time of day, and a left side menu. These composables share one AppState. The top
 * bar's menu button sets menuOpen, SideMenu draws only while that flag is true, and each menu
 * entry clears it before it navigates with go or opens a browser page. Theme buttons call
 * applyTheme, and a button shows as active when state.theme equals its theme.
 */
package com.welrorel.app.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.welrorel.app.R
import com.welrorel.app.data.AppState
import com.welrorel.app.data.AppTheme
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import java.util.Calendar

/** Hauteur de la barre d'outils haute. */
val ChromeTopPad = 56.dp

/**
 * Reads the device's local hour on each call. Hours 0 to 17 give "Bonjour" and 18 to 23 give
 * "Bonsoir", so 17:59 greets with Bonjour and 18:00 with Bonsoir. Nothing here recomposes when the
 * hour changes, so the word updates only when FloatingTools recomposes for another reason.
 */
fun greetingWord(): String =
    if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 18) "Bonjour" else "Bonsoir"

fun chromeTop() = 12.dp

/** Fond de la bibliothèque : aplat uni, sans image. */
@Composable
fun LibraryBackdrop(theme: AppTheme) =
    Box(Modifier.fillMaxSize().background(if (theme == AppTheme.Oled) Color.Black else colors.bg))

/** Fond d'une page : photo en haut, fondue dans --bg. */
@Composable
fun PhotoBackdrop(url: String?, alignTop: Boolean = true) {
    // The Coil request builder needs the Android context.
    val context = LocalContext.current
    // The flat background is always drawn, so a null url leaves only the background and the
    // gradient.
    Box(Modifier.fillMaxSize().background(colors.bg), contentAlignment = Alignment.TopStart) {
        // The image fills the width and the top 55% of the height and is cropped to fit.
        // allowRgb565 lets Coil decode with 16-bit pixels to save memory. Crossfade is off, so the
        // photo appears without a fade.
        if (url != null) AsyncImage(
            model = ImageRequest.Builder(context).data(url).allowRgb565(true).crossfade(false).build(),
            contentDescription = null, contentScale = ContentScale.Crop,
            alignment = if (alignTop) Alignment.TopCenter else Alignment.Center,
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.55f),
        )
        // This overlay is declared after the image, so it draws on top of it. It covers the same
        // 55% band and fades from bg at 55% alpha to opaque bg. The photo's lower edge therefore
        // blends into the plain background below it.
        Box(Modifier.fillMaxWidth().fillMaxHeight(0.55f).background(
            Brush.verticalGradient(0f to colors.bg.copy(alpha = 0.55f), 1f to colors.bg)
        ))
    }
}

/** Barre haute : menu, salutation, recherche. */
@Composable
fun FloatingTools(
    state: AppState,
    visible: Boolean,
    extra: Boolean,
) {
    // When the bar is hidden, nothing is composed, so it takes up no space.
    if (!visible) return
    // Uses displayName and falls back to pseudo. With no user, the name part is an empty string,
    // so the text ends right after the comma.
    val who = state.user?.let { it.displayName ?: it.pseudo }.orEmpty()
    Column(
        Modifier.fillMaxWidth().background(colors.bg),
    ) {
        // The row's height is fixed at ChromeTopPad. The greeting's weight of 1f lets it fill the
        // space between the two buttons, and a long name is cut with an ellipsis on one line.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp).height(ChromeTopPad),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBtn(R.drawable.ic_menu, "Menu") { state.menuOpen = true }
            Text(
                "${greetingWord()}, $who",
                modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                style = BmType.ui, color = colors.text, textAlign = TextAlign.Center,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            IconBtn(R.drawable.ic_search, "Rechercher") { state.go(Route.Search()) }
        }
    }
}

/** Menu latéral gauche : panneau à pleine hauteur. */
@Composable
fun SideMenu(state: AppState) {
    // Setting menuOpen to false from any entry or from the scrim removes the whole menu at the
    // next composition.
    if (!state.menuOpen) return
    val context = LocalContext.current

    Box(Modifier.fillMaxSize()) {
        // This 45% black scrim covers the screen behind the panel. Tapping it closes the menu.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .clickable { state.menuOpen = false })
        Column(
            Modifier.fillMaxHeight().width(280.dp).background(colors.raised).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // With no user, the label shows only "/u/".
            val pseudo = state.user?.pseudo.orEmpty()
            Text("/u/$pseudo", style = BmType.small, color = colors.muted)
            Spacer(Modifier.height(10.dp))
            Text("Thème", style = BmType.small, color = colors.muted)
            // Each of the three buttons switches the theme. The button matching state.theme is
            // drawn as active.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                IconBtn(R.drawable.ic_moon, "Terracotta",
                    active = state.theme == AppTheme.Dark) { state.applyTheme(AppTheme.Dark) }
                IconBtn(R.drawable.ic_oled, "OLED",
                    active = state.theme == AppTheme.Oled) { state.applyTheme(AppTheme.Oled) }
                IconBtn(R.drawable.ic_sun, "Clair",
                    active = state.theme == AppTheme.Light) { state.applyTheme(AppTheme.Light) }
            }
            // Pastille tant qu'il reste des notifications non lues.
            MenuLine("Notifications", badge = state.unread > 0) { state.menuOpen = false; state.go(Route.Notifications) }
            // The menu always closes, but it navigates only when the user has a pseudo.
            MenuLine("Mon profil") { state.menuOpen = false; state.user?.pseudo?.let { state.go(Route.Profile(it)) } }
            MenuLine("Compte") { state.menuOpen = false; state.go(Route.Account) }
            MenuLine("Contact") { state.menuOpen = false; state.go(Route.Contact) }
            MenuLine("Annonces") { state.menuOpen = false; state.go(Route.Annonces) }
            // External entries close the menu first and then hand the URL to the browser through
            // openSite.
            MenuLine("Téléchargements", external = true) {
                state.menuOpen = false
                openSite(context, "https://site.example/telecharger")
            }
            // Réservé au staff.
            if (state.user?.staff == true) MenuLine("Support") { state.menuOpen = false; state.go(Route.Support) }
            MenuLine("CGU", external = true) {
                state.menuOpen = false
                openSite(context, "https://site.example/cgu")
            }
            MenuLine("Confidentialité", external = true) {
                state.menuOpen = false
                openSite(context, "https://site.example/confidentialite")
            }
            MenuLine("Mentions", external = true) {
                state.menuOpen = false
                openSite(context, "https://site.example/mentions")
            }
        }
    }
}

/** Ouvre une page du site dans le navigateur ; un échec est ignoré. */
private fun openSite(context: Context, url: String) {
    // runCatching swallows any exception from startActivity, such as a missing app to handle the
    // view intent. In that case the tap just closes the menu and nothing opens.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/**
 * clickable is applied before padding, so the 12 dp vertical padding also responds to taps. The
 * whole row is the touch target.
 */
@Composable
private fun MenuLine(label: String, badge: Boolean = false, external: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = BmType.ui, color = colors.text)
        // Ne s'ouvre pas dans l'appli : l'icône le signale avant le clic.
        if (external) {
            // The link icon sits right after the label, 8 dp away.
            Icon(
                painterResource(R.drawable.ic_link),
                contentDescription = "S’ouvre dans le navigateur",
                modifier = Modifier.padding(start = 8.dp).size(14.dp),
                tint = colors.muted,
            )
        }
        // The badge comes after the label and the link icon, if there is one. It is a plain 7 dp
        // square in the accent colour, because no shape clips it.
        if (badge) {
            Spacer(Modifier.width(8.dp))
            // Pastille sans compteur.
            Box(Modifier.size(7.dp).background(colors.accent))
        }
    }
}
