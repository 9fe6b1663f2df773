/*
 * Renders the account settings screen as one scrolling column whose body switches between three
 * sections through a text tab bar. Each editable value is seeded from state.user into remembered
 * Compose state, so edits stay local until a button launches a suspend helper on the composition's
 * coroutine scope. The helpers report failures through a callback that sets err, and the save
 * helper also gets a callback that sets msg. The accessibility toggle is the exception: it writes
 * straight to AppState and needs no save.
 */
package com.welrorel.app.ui.account

import android.content.Context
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welrorel.app.data.AppState
import com.welrorel.app.data.User
import com.welrorel.app.ui.Route
import com.welrorel.app.ui.components.BmButton
import com.welrorel.app.ui.components.BmField
import com.welrorel.app.ui.components.CheckLine
import com.welrorel.app.ui.components.ErrorLine
import com.welrorel.app.ui.components.Lead
import com.welrorel.app.ui.components.PageTitle
import com.welrorel.app.ui.components.TextNav
import com.welrorel.app.ui.components.chromeTop
import com.welrorel.app.ui.theme.BmType
import com.welrorel.app.ui.theme.colors
import kotlinx.coroutines.launch

/** Mon compte — Réglages (alias, liens, étagères, accessibilité, mot de passe, e-mail,
 *  suppression, export). */
@Composable
fun AccountScreen(state: AppState) {
    // With no signed-in user nothing is drawn, so every line below can rely on a non-null user.
    val user = state.user ?: return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // "site" s'ouvre le premier.
    var section by remember { mutableStateOf("site") }

    // remember has no key, so these fields take the user's values on first composition only; a
    // later change to state.user does not reseed them while the screen stays composed.
    var alias by remember { mutableStateOf(user.alias ?: "") }
    var bio by remember { mutableStateOf(user.bio ?: "") }
    var instagram by remember { mutableStateOf(user.instagram ?: "") }
    // Holds user.x and is shown under the "X" label.
    var twitter by remember { mutableStateOf(user.x ?: "") }
    var letterboxd by remember { mutableStateOf(user.letterboxd ?: "") }
    var otherLabel by remember { mutableStateOf(user.otherLabel ?: "") }
    var otherUrl by remember { mutableStateOf(user.otherUrl ?: "") }
    // Variable names differ from the shelves they hold: saga is favourites, twitterOn is written,
    // diary is recent, serieOn is series and romanOn is library. saveAccountSettings receives them
    // by position, in the order saga, later, twitterOn, diary, serieOn, soon, romanOn.
    var saga by remember { mutableStateOf(user.shelfFavoritesPublic) }
    var later by remember { mutableStateOf(user.shelfLaterPublic) }
    var twitterOn by remember { mutableStateOf(user.shelfWrittenPublic) }
    var diary by remember { mutableStateOf(user.shelfRecentPublic) }
    var serieOn by remember { mutableStateOf(user.shelfSeriesPublic) }
    var soon by remember { mutableStateOf(user.shelfSoonPublic) }
    var romanOn by remember { mutableStateOf(user.shelfLibraryPublic) }

    // Password inputs always start empty; only the e-mail field is prefilled.
    var currentPwd by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var confirmPwd by remember { mutableStateOf("") }
    var newEmail by remember { mutableStateOf(user.email) }
    var emailPwd by remember { mutableStateOf("") }
    // Checkbox state confirming a copy was downloaded; with deleteConfirm it gates the delete
    // button.
    var sceau by remember { mutableStateOf(false) }
    var deleteConfirm by remember { mutableStateOf("") }
    // msg is shown in the accent colour for success, and err goes through ErrorLine.
    var msg by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }

    // The column scrolls vertically because the Site section is taller than most screens, and the
    // top padding comes from chromeTop().
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = chromeTop(), end = 16.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageTitle("Compte")
        Lead("/u/${user.pseudo}")
        // Accès direct à mon profil public.
        BmButton("Voir le profil", onClick = { state.go(Route.Profile(user.pseudo)) })

        // Trois sections : Site, Données, Gestion.
        TextNav(
            listOf("site" to "Site", "donnees" to "Données", "gestion" to "Gestion"),
            section,
        ) { section = it }

        // Both lines sit above the section body and are not cleared when switching tabs, so a
        // message from one section is still shown in another.
        ErrorLine(err)
        if (msg.isNotBlank()) Text(msg, color = colors.accent, style = BmType.ui)

        // Any value other than "donnees" or "gestion" falls through to else, which is the Site
        // section and matches the initial "site".
        when (section) {
        "donnees" -> {
            // Export des livres, un format par ligne.
            Lead("Une copie de vos livres, brouillons compris. Un tap, puis enregistrez ou partagez.")
            // Each triple is the format key passed to exportAndShare, the display name and a
            // description. A tap clears both messages and launches the export on the composition
            // scope, which is cancelled if the screen leaves composition.
            listOf(
                Triple("json", "JSON", "Archive brute, pour un autre outil."),
                Triple("odt", "ODT", "LibreOffice, mise en page du lecteur."),
                Triple("docx", "Word", "Microsoft Word."),
                Triple("pdf", "PDF", "À lire ou à imprimer, A4."),
                Triple("epub", "ePub", "Pour une liseuse."),
            ).forEach { (format, nom, detail) ->
                // Une ligne cliquable par format, sans bouton.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { msg = ""; err = ""; scope.launch { exportAndShare(ctx, user, format, nom, state, { m -> err = m }) } }
                        .padding(vertical = 10.dp),
                ) {
                    Text(nom, color = colors.text, style = BmType.ui)
                    Text(detail, color = colors.muted, style = BmType.small)
                }
            }
        }

        "gestion" -> {
            // E-mail.
            Text("E-mail", color = colors.text, style = BmType.h3)
            Lead("Ensuite il faudra se reconnecter, ici comme sur le site.")
            BmField(newEmail, { newEmail = it }, placeholder = "Nouvelle adresse")
            BmField(emailPwd, { emailPwd = it }, placeholder = "Mot de passe actuel", password = true)
            // The only local address check is for an '@', so "a@" passes. A blank password is
            // rejected before anything is launched.
            BmButton("Changer l’e-mail", onClick = { msg = ""; err = ""
                if (!newEmail.contains("@")) { err = "e-mail invalide"; return@BmButton }
                if (emailPwd.isBlank()) { err = "mot de passe actuel requis"; return@BmButton }
                scope.launch { changeEmailAndLogout(state, emailPwd, newEmail, { m -> err = m }) }
            })

            // Mot de passe : confirmation, 8 caractères minimum.
            Text("Mot de passe", color = colors.text, style = BmType.h3)
            BmField(currentPwd, { currentPwd = it }, placeholder = "Mot de passe actuel", password = true)
            BmField(newPwd, { newPwd = it }, placeholder = "Nouveau (8 caractères min.)", password = true)
            BmField(confirmPwd, { confirmPwd = it }, placeholder = "Confirmation", password = true)
            // Length is checked before the match, so "abc" typed twice gives "trop court".
            // currentPwd is passed as typed, with no local check.
            BmButton("Changer le mot de passe", onClick = { msg = ""; err = ""
                if (newPwd.length < 8) { err = "mot de passe trop court"; return@BmButton }
                if (newPwd != confirmPwd) { err = "confirmation differente"; return@BmButton }
                scope.launch { changePasswordAndSignOut(state, currentPwd, newPwd, { m -> err = m }) }
            })

            Text("Session", color = colors.text, style = BmType.h3)
            // Unlike the other actions, logout leaves msg and err as they are.
            BmButton("Se déconnecter", onClick = { scope.launch { logoutAndSignOut(state) } })

            // Suppression du compte.
            Text("Supprimer le compte", color = colors.text, style = BmType.h3)
            Lead("Définitif. Téléchargez d’abord une copie, puis tapez SUPPRIMER.")
            CheckLine("J’ai téléchargé une copie de mes livres", sceau) { sceau = !sceau }
            // The button enables only when sceau is checked and the input, trimmed and uppercased,
            // equals "SUPPRIMER", so " supprimer " qualifies. The helper gets a lambda that reads
            // sceau when it is called, so it sees the current checkbox value.
            BmField(deleteConfirm, { deleteConfirm = it }, placeholder = "SUPPRIMER")
            BmButton("Supprimer mon compte", onClick = { err = ""
                scope.launch { deleteAccountAndSignOut(state, ctx, deleteConfirm, { sceau }, { m -> err = m }) }
            }, enabled = sceau && deleteConfirm.trim().uppercase() == "SUPPRIMER")
        }

        else -> {
            // Lisibilité, en tête du Site : s'applique sans enregistrer,
            // sur tout l'écran et pas seulement le lecteur.
            Text("Accessibilité", color = colors.text, style = BmType.h3)
            // Reads and flips state.siteDyslexic directly, so the change applies at once and is
            // not part of Enregistrer.
            CheckLine("OpenDyslexic partout", state.siteDyslexic) {
                state.applySiteDyslexic(!state.siteDyslexic)
            }
            Lead("Sur tout l’écran, pas seulement le lecteur. Le choix reste sur l’appareil.")

            Text("Identité", color = colors.text, style = BmType.h3)
            FieldLabel("Alias")
            BmField(alias, { alias = it }, placeholder = "Nom affiché")
            FieldLabel("Description")
            // Multi-line, at least four lines tall.
            BmField(bio, { bio = it }, placeholder = "Quelques lignes", singleLine = false, minLines = 4)

            Text("Liens", color = colors.text, style = BmType.h3)
            FieldLabel("Instagram")
            BmField(instagram, { instagram = it }, placeholder = "compte")
            FieldLabel("X")
            BmField(twitter, { twitter = it }, placeholder = "compte")
            FieldLabel("Letterboxd")
            BmField(letterboxd, { letterboxd = it }, placeholder = "compte")
            FieldLabel("Autre site")
            BmField(otherLabel, { otherLabel = it }, placeholder = "Nom du lien")
            // The URL is passed to the save helper as typed, with no check here.
            BmField(otherUrl, { otherUrl = it }, placeholder = "https://")

            Text("Étagères publiques", color = colors.text, style = BmType.h3)
            // Label to variable: "Ses écrits" is twitterOn, "Coups de cœur" is saga, "Saga" is
            // serieOn, "Bibliothèque" is romanOn.
            CheckLine("Ses écrits", twitterOn) { twitterOn = !twitterOn }
            CheckLine("Récemment lus", diary) { diary = !diary }
            CheckLine("Coups de cœur", saga) { saga = !saga }
            CheckLine("À lire", later) { later = !later }
            CheckLine("Saga", serieOn) { serieOn = !serieOn }
            CheckLine("Bientôt", soon) { soon = !soon }
            CheckLine("Bibliothèque", romanOn) { romanOn = !romanOn }
            // Sends every local Site value at once; success text lands in msg, failure in err, and
            // both are cleared first.
            BmButton("Enregistrer", onClick = { msg = ""; err = ""
                scope.launch { saveAccountSettings(state, user, alias, bio, instagram, twitter, letterboxd, otherLabel, otherUrl, saga, later, twitterOn, diary, serieOn, soon, romanOn, { m -> msg = m }, { m -> err = m }) }
            }, primary = true)
        }
    }
    }
}

/**
 * Small muted caption placed above a BmField.
 */
@Composable private fun FieldLabel(text: String) {
    Text(text, color = colors.muted, style = BmType.small)
}
